/*
 * Holds a latitude and longitude pair. The pair can be set by the constructor, by fromJSONObject
 * from the "lat" and "lng" keys, or by fromJSONArray from a two-element array. clearObject resets
 * both values to 0.00.
 */
package com.belroNex.API.Entities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Class representing gps point API entity. **/
public class GPSPoint extends Entity {
    public GPSPoint() {}

    /**
     * Initializes object using provided gps coords.
     *      @param latitude Latitude.
     *      @param longitude Longitude.
     */
    public GPSPoint(double latitude, double longitude)     {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    /** Latitude. **/
    private double mLatitude;
    /** Longitude. **/
    private double mLongitude;
    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        super.fromJSONObject(json);
        if (json.keys() != null) {
            // A missing key gives 0.00. With org.json, a present value that is not numeric gives
            // NaN from optDouble.
            this.mLatitude = json.has("lat") ? json.optDouble("lat") : 0.00;

            this.mLongitude = json.has("lng") ? json.optDouble("lng") : 0.00;
        }
    }

    /**
     * Reads the array as [latitude, longitude]. An array of any other length leaves both fields
     * unchanged, and a non-numeric element makes getDouble throw JSONException.
     */
    public void fromJSONArray(JSONArray json) throws JSONException {
        if (json.length() == 2) {
            this.mLatitude = json.getDouble(0);
            this.mLongitude = json.getDouble(1);
        }
    }

    @Override
    protected void clearObject() {
        super.clearObject();
        mLatitude = 0.00;
        mLongitude = 0.00;
    }

    /**
     * Latitude.
     *      @return Latitude.
     */
    public double getLatitude()             { return this.mLatitude; }

    /**
     * Longitude.
     *      @return Longitude.
     */
    public double getLongitude()         { return this.mLongitude; }
}
