/*
 * Captures a queue entry from JSON: a position, a total, client, driver and booking IDs, a
 * creation value and an active flag. clearObject resets each of them to 0 or false.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Callqueue extends Entity
{
    
    private int     mPosition;
    
    private int     mTotal;
    
    private int     mClientID;
    
    private int     mDriverID;
    
    private int     mBookingID;
    
    /**
     * Read as an int; 0 when "created" is absent or not numeric.
     */
    private int     mCreated;
    
    private boolean mActive;
    
    @Override
    public void fromJSONObject(JSONObject object) throws JSONException
    {
        super.fromJSONObject(object);
        // Missing or non-numeric values become 0, so a position of 0 cannot be told apart from an
        // absent one.
        mPosition = object.has("position") ? object.optInt("position") : 0;
        mTotal = object.has("total") ? object.optInt("total") : 0;
        mClientID = object.has("client_id") ? object.optInt("client_id") : 0;
        mDriverID = object.has("driver_id") ? object.optInt("driver_id") : 0;
        mBookingID = object.has("booking_id") ? object.optInt("booking_id") : 0;
        mCreated = object.has("created") ? object.optInt("created") : 0;
        // True only for the text "1" or any case of "true"; a value such as "yes" or "0" leaves
        // the entry inactive.
        mActive = object.has("active") && (object.optString("active").equals("1") || object.optString("active").compareToIgnoreCase("true") == 0) ? true : false;
    }
    
    @Override
    protected void clearObject()
    {
        super.clearObject();
        mTotal = 0;
        mPosition = 0;
        mClientID = 0;
        mDriverID = 0;
        mBookingID = 0;
        mCreated = 0;
        mActive = false;
    }
    
    public int getPosition()
    {
        return mPosition;
    }
    
    public int getTotal()
    {
        return mTotal;
    }
    
    public int getClientID()
    {
        return mClientID;
    }
    
    public int getDriverID()
    {
        return mDriverID;
    }
    
    public int getBookingID()
    {
        return mBookingID;
    }
    
    public int getCreated()
    {
        return mCreated;
    }
    
    public boolean getActive()
    {
        return mActive;
    }
}
