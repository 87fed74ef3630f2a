/*
 * Turns a booking's "route" JSON array into a GPSPoint array, one point per element, in the
 * array's order.
 */
package com.belroNex.API.Entities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingRoute extends Entity
{
    
    private GPSPoint[] mPoints;
    
    @Override
    public void fromJSONObject(JSONObject object) throws JSONException
    {
        super.fromJSONObject(object);
        JSONArray route = null;
        if (object.has("route"))
        {
            // getJSONArray throws if "route" is not an array; when the key is absent, mPoints
            // keeps its previous value.
            route = object.getJSONArray("route");
        }
        if (route != null)
        {
            mPoints = new GPSPoint[route.length()];
            for (int n = 0; n < route.length(); n++)
            {
                GPSPoint p = new GPSPoint();
                // Each element is itself an array, read by GPSPoint.fromJSONArray rather than as
                // an object.
                p.fromJSONArray(route.getJSONArray(n));
                mPoints[n] = p;
            }
        }
    }
    
    @Override
    protected void clearObject()
    {
        super.clearObject();
        mPoints = null;
    }
    
    public GPSPoint[] getPoints()
    {
        return mPoints;
    }
    
}
