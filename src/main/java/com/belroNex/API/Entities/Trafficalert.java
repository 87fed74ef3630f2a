/*
 * Holds one traffic report at a map position, either read from "type", "lat", "lng" and "created"
 * or built directly by the four-argument constructor. An Alert can be attached with setAlert,
 * after which getDisplayType shows the alert's name instead of the raw type.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Trafficalert extends Entity
{
	private String mType;
	private double mLatitude;
	private double mLongitude;
	private int mCreated;
	private Alert mAlert;

	public Trafficalert()
	{}
	
	/**
	 * Sets the inherited mID directly and sets created to 0, without going through fromJSONObject.
	 */
	public Trafficalert(int id, double latitude, double longitude, String type)
	{
		mID = id;
		mType = type;
		mLatitude = latitude;
		mLongitude = longitude;
		mCreated = 0;
	}
	
	@Override
	public void fromJSONObject(final JSONObject object) throws JSONException
	{
		super.fromJSONObject(object);
		if (object.keys() != null)
		{
			mType = object.has("type") ? object.optString("type") : null;
			mLatitude = object.has("lat") ? object.optDouble("lat") : 0;
			mLongitude = object.has("lng") ? object.optDouble("lng") : 0;
			mCreated = object.has("created") ? object.optInt("created") : 0;
		}
	}

	@Override
	protected void clearObject()
	{
		super.clearObject();

		mType = null;
		mLatitude = 0;
		mLongitude = 0;
		mCreated = 0;
	}
	
	public String getType()
	{
		return mType;
	}
	
	public double getLatitude()
	{
		return mLatitude;
	}

	public double getLongitude()
	{
		return mLongitude;
	}

	public int getCreated()
	{
		return mCreated;
	}
	
	/**
	 * mAlert is changed only here; neither fromJSONObject nor clearObject touches it.
	 */
	public void setAlert(Alert alert)
	{
		mAlert = alert;
	}

	public Alert getAlert()
	{
		return mAlert;
	}
	
	public String getDisplayType()
	{
		return mAlert == null ? mType : mAlert.getName();
	}
}
