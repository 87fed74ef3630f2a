/*
 * Holds a map point read from JSON: latitude from "lat", longitude from "lng", and an address
 * text. Missing coordinates become 0.0 and a missing address becomes null; clearObject restores
 * the same defaults.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Address extends Entity {

	private double mLatitude;
	private double mLongitude;
	private String mAddress;
	
    @Override
    public void fromJSONObject(JSONObject jsonObject) throws JSONException {
		super.fromJSONObject(jsonObject);
		
		if (jsonObject.keys() == null)
			return;
		
		// If "lat" or "lng" is present but not numeric, optDouble yields NaN rather than 0.0.
		mLatitude = jsonObject.has("lat") ? jsonObject.optDouble("lat") : 0.0;
		mLongitude = jsonObject.has("lng") ? jsonObject.optDouble("lng") : 0.0;
		mAddress = jsonObject.has("address") ? jsonObject.optString("address") : null;
	}

	@Override
	protected void clearObject() {
		super.clearObject();
		
		mLatitude = 0.0;
		mLongitude = 0.0;
		mAddress = null;
	}
	
	public double getLongitude() {
		return mLongitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public String getAddress() {
		return mAddress;
	}

}
