/*
 * Represents a named extra with a numeric value that is either parsed from JSON or built directly,
 * and can be written back with toJSON as id, name and value.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingExtra extends Entity
{
    
    private String mName;
    
    private double mValue;
    
    public BookingExtra()
    {
        
    }
    
    /**
     * Sets mID directly instead of parsing it, so an extra built here carries the caller's ID.
     */
    public BookingExtra(int id, String name, double value)
    {
        super();
        mID = id;
        mName = name;
        mValue = value;
    }
    
    @Override
    public void fromJSONObject(JSONObject object) throws JSONException
    {
        super.fromJSONObject(object);
        if (object.keys() != null)
        {
            mName = object.has("name") ? object.optString("name") : null;
            mValue = object.has("value") ? object.optDouble("value") : 0;
        }
    }
    
    @Override
    protected void clearObject()
    {
        super.clearObject();
        mName = null;
        mValue = 0;
    }
    
    public String getName()
    {
        return mName;
    }
    
    public double getValue()
    {
        return mValue;
    }
    
    /**
     * A JSONException is only printed, and the object built so far is returned. org.json's put
     * rejects a NaN or infinite value, which leaves "value" out, and a null name removes the
     * "name" key.
     */
    public JSONObject toJSON()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("id", getID());
            jsonObject.put("name", mName);
            jsonObject.put("value", mValue);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
