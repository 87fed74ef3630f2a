/*
 * Holds one PSA entry's id, expiry, order, Wi-Fi-only flag and URL, built from a JSON object by
 * fromJSON.
 */
package com.belroNex.Util.PIM.Clover;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PSA file details
 */

@SuppressWarnings("unused")
public class PSAFile {

    private String mID;
    private long mExpiry;
    private boolean mWifiOnly;
    private String mURL;
    private final int mOrder;

    public PSAFile(String id, long expiry, int order, boolean wifiOnly, String url) {
        mID = id;
        mExpiry = expiry;
        mWifiOnly = wifiOnly;
        mURL = url;
        mOrder = order;
    }

    /**
     * Returns null when "id" is absent or any present value has the wrong type.
     */
    public static PSAFile fromJSON(JSONObject json) {
        PSAFile file = null;
        if (json.has("id")) {
            try {
                // Missing expiry and order default to -1 and a missing url to null. wifi is true
                // only for "1" or "true" in any case, so "TRUE" is true and "yes" is false.
                file = new PSAFile(json.getString("id"),
                        json.has("expiry") ? json.getLong("expiry") : (long) -1,
                        json.has("order") ? json.getInt("order") : -1,
                        json.has("wifi") &&
                                (json.optString("wifi").equals("1") || json.optString("wifi").compareToIgnoreCase("true") == 0),
                        json.has("url") ? json.getString("url") : null
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public String getID() {
        return mID;
    }

    @SuppressWarnings("unused")
    public long getExpiry() {
        return mExpiry;
    }

    @SuppressWarnings("unused")
    public boolean isWifiOnly() {
        return mWifiOnly;
    }

    public String getURL() {
        return mURL;
    }

    public int getOrder() {
        return mOrder;
    }

}
