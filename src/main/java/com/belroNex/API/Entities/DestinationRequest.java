/*
 * Reads a destination request's latitude, longitude and allocation date from the "lat", "lng" and
 * "allocation_date" keys, defaulting each to 0.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class DestinationRequest extends Entity {
	
	private double mLatitude;
	private double mLongitude;
	private long mAllocationDate;

	public void fromJSONObject(JSONObject item) throws JSONException {
		super.fromJSONObject(item);
		// The has check matters because optDouble returns NaN for a missing key; with it, an
		// absent "lat" gives 0, while a present but non-numeric value still gives NaN.
		mLatitude = item.has("lat") ? item.optDouble("lat") : 0 ;
		mLongitude = item.has("lng") ? item.optDouble("lng") : 0 ;
		mAllocationDate = item.has("allocation_date") ? item.optLong("allocation_date") : 0 ;
	}
	
	@Override
	protected void clearObject() {
		super.clearObject();
		mLatitude = 0;
		mLongitude = 0;
		mAllocationDate = 0;
	}	

	public double getLongitude() {
		return mLongitude;
	}

	public double getLatitude() {
		return mLatitude;
	}
	
	public long getAllocationDate(){
		return mAllocationDate;
	}

}
