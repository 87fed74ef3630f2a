package com.belroNex.API.Entities;

import com.belroNex.API.Entities.enums.PubsubProvider;

import org.json.JSONException;
import org.json.JSONObject;

/** Class representing pubsub channel API entity. **/
public class PubsubChannel extends Entity {
    /** Experimental. The pubsub provider. **/
    private PubsubProvider mProvider;
    /** The pubsub channel name. **/
    private String mChannel;
    /** Experimental. The pubsub encryption key. **/
    private String mKeygen;

    /**
     * Experimental. Auth key.
     */
    private String mAuthKey;

    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        super.fromJSONObject(json);
        // valueOf needs the exact constant name, case included, and throws
        // IllegalArgumentException for any other text. A missing key means pubnub.
        this.mProvider = json.has("provider") ? PubsubProvider.valueOf(json.optString("provider")) : PubsubProvider.pubnub;
        // A missing channel, keygen or auth_key key leaves that field null.
        this.mChannel = json.has("channel") ? json.optString("channel") : null;
        this.mKeygen = json.has("keygen") ? json.optString("keygen") : null;
        this.mAuthKey = json.has("auth_key") ? json.optString("auth_key") : null;
    }

    @Override
    protected void clearObject() {
        super.clearObject();
        // The provider resets to pubnub, matching the parse default.
        mProvider = PubsubProvider.pubnub;
        mChannel = null;
        mKeygen = null;
        mAuthKey = null;
    }
    /**
     * The pubsub provider.
     *      @return The pubsub provider.
     */
    public PubsubProvider getProvider() { return  this.mProvider; }
    /**
     * The pubsub channel name.
     *      @return The pubsub channel name.
     */
    public String getChannel()             { return  this.mChannel; }
    /**
     * Experimental. The pubsub encryption key.
     *      @return Experimental. The pubsub encryption key.
     */
    public String getKeygen()             { return this.mKeygen; }

    /**
     * Experimental. Auth key.
     *      @return Experimental. Auth key.
     */
    public String getAuthKey() { return this.mAuthKey;}
}
