/*
 * Holds a payment token and an updating flag parsed from JSON. When the "token" key is absent, the
 * earlier token is kept.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDevice extends Entity{

    /**
     * Payment token.
     */
    private String mToken;

    /**
     * Device updating flag
     **/
    private boolean mUpdating;

    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        super.fromJSONObject(json);

        this.mToken = json.has("token") ? json.optString("token") : mToken;
        // An empty token is stored as null, so getToken returns the same value for a blank token
        // and an unset one.
        if (mToken != null && mToken.length() == 0)
            mToken = null;

        // Only "1" or "true" in any case sets the flag; a missing key gives false.
        this.mUpdating = json.has("updating") && (json.optString("updating").equals("1") || json.optString("updating").compareToIgnoreCase("true") == 0) ? true : false;
    }

    @Override
    protected void clearObject() {
        super.clearObject();
        mToken = null;
        mUpdating = false;
     }
    public String getToken() {
        return mToken;
    }

    public boolean isUpdating() {
        return mUpdating;
    }
}
