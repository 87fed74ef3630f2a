package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

/** Class representing pubnub configuration API entity. **/

public class PubnubConfig extends Entity {
    /** The domain for the pubnub server. **/
    private String mOrigin;
    /** The pubnub prefix to restrict access to a group of channels. **/
    private String mPrefix;
    /** The pubnub publish key. **/
    private String mPublishKey;
    /** The pubnub subscribe key. **/
    private String mSubscribeKey;
    /** The pubnub secret token for authentication if required. **/
    private String mSecretKey;
    /** The pubnub encryption key. **/
    private String mCipherKey;
    /** The path to a copy of pubnub's pem file. **/
    private String mPemPath;
    /** Experimental. True to use secure socket connection. **/
    private boolean mSSL;

    /**
     * Each string field is null when its key is missing or its text is "null", so callers get null
     * rather than that literal word.
     */
    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        super.fromJSONObject(json);

        // optString is read twice per key. The first read only screens out the text "null".
        this.mOrigin = json.has("origin") && !json.optString("origin").equals("null") ? json.optString("origin") : null;

        this.mPrefix = json.has("prefix") && !json.optString("prefix").equals("null") ? json.optString("prefix") : null;

        this.mPublishKey = json.has("publish_key") && !json.optString("publish_key").equals("null") ? json.optString("publish_key") : null;

        this.mSubscribeKey = json.has("subscribe_key") && !json.optString("subscribe_key").equals("null") ? json.optString("subscribe_key") : null;

        // The secret key, cipher key and pem path follow the same rule.
        this.mSecretKey = json.has("secret_key") && !json.optString("secret_key").equals("null") ? json.optString("secret_key") : null;
        this.mCipherKey = json.has("cipher_key") && !json.optString("cipher_key").equals("null") ? json.optString("cipher_key") : null;
        this.mPemPath = json.has("pem_path") && !json.optString("pem_path").equals("null") ? json.optString("pem_path") : null;

        // SSL is true only for "1" or "true" in any case. A missing key or any other text gives
        // false.
        this.mSSL = json.has("ssl") && (json.optString("ssl").equals("1") ||json.optString("ssl").compareToIgnoreCase("true") == 0) ? true : false;
    }

    @Override
    protected void clearObject() {
        // Resets every field, so a cleared config has all strings null and SSL false.
        super.clearObject();
        mOrigin = null;
        mPrefix = null;
        mPublishKey = null;
        mSubscribeKey = null;
        mSecretKey = null;
        mCipherKey = null;
        mPemPath = null;
        mSSL = false;
    }

    /**
     * The domain for the pubnub server.
     *      @return The domain for the pubnub server.
     */
    public String getOrigin()             { return this.mOrigin; }
    /**
     * The pubnub prefix to restrict access to a group of channels.
     *      @return The pubnub prefix to restrict access to a group of channels.
     */
    public String getPrefix()             { return this.mPrefix; }
    /**
     * The pubnub publish key.
     *      @return The pubnub publish key.
     */
    public String getPublishKey()         { return this.mPublishKey; }
    /**
     * The pubnub subscribe key.
     *      @return The pubnub subscribe key.
     */
    public String getSubscribeKey()     { return this.mSubscribeKey; }
    /**
     * The pubnub secret token for authentication if required.
     *      @return The pubnub secret token for authentication if required.
     */
    public String getSecretKey()         { return this.mSecretKey; }
    /**
     * The pubnub encryption key.
     *      @return The pubnub encryption key.
     */
    public String getCipherKey()         { return this.mCipherKey; }
    /**
     * The path to a copy of pubnub's pem file.
     *      @return The path to a copy of pubnub's pem file.
     */
    public String getPemPath()             { return this.mPemPath; }
    /**
     * Experimental. True to use secure socket connection.
     *      @return True to use secure socket connection.
     */
    public boolean getSSL()             { return this.mSSL; }
}
