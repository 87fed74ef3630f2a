/*
 * Reads a calibration's seal number from the "number" key after Entity's own fields, leaving it
 * null when the key is absent.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Calibration extends Entity
{
    
    private String mSealNumber;
    
    @Override
    public void fromJSONObject(JSONObject object) throws JSONException
    {
        super.fromJSONObject(object);
        mSealNumber = object.has("number") ? object.optString("number") : null;
    }
    
    public String getSealNumber()
    {
        return mSealNumber;
    }
}
