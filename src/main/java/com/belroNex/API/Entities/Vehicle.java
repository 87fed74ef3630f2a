/*
 * Parses a vehicle's ref, plate, type flags and seat count from JSON after the base Entity fields.
 * getInfo then turns the flags and seats into a short label using localized strings from the app
 * resources.
 */
package com.belroNex.API.Entities;

import android.content.Context;

import com.belroNex.DriverMC.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle extends Entity
{
	private String mPersonalID;
	private String mPlate;
	private boolean mWheelchair;
	private boolean mSaloon;
	private boolean mExecutive;
	private int mSeats;

	@Override
	public void fromJSONObject(JSONObject jsonobject) throws JSONException
	{
		super.fromJSONObject(jsonobject);
		if(jsonobject.keys() != null)
		{
			// The vehicle's "ref" key is stored as its personal id.
			mPersonalID = jsonobject.has("ref") ? jsonobject.optString("ref") : null;
			mPlate = jsonobject.has("plate") ? jsonobject.optString("plate") : null;
			// A flag is true only for "1" or "true" in any case; any other value, or a missing
			// key, gives false.
			mWheelchair = jsonobject.has("wheelchair") ? jsonobject.optString("wheelchair").equals("1") || jsonobject.optString("wheelchair").compareToIgnoreCase("true") == 0 : false; 
			mSaloon = jsonobject.has("saloon") ? jsonobject.optString("saloon").equals("1") || jsonobject.optString("saloon").compareToIgnoreCase("true") == 0 : false;
			mExecutive = jsonobject.has("executive") ? jsonobject.optString("executive").equals("1") || jsonobject.optString("executive").compareToIgnoreCase("true") == 0 : false;
			mSeats = jsonobject.has("seats") ? jsonobject.optInt("seats") : 0;
		}
	}


	@Override
	protected void clearObject() {
		super.clearObject();
		mPersonalID = null;
		mPlate = null;
		mWheelchair = false;
		mSaloon = false;
		mExecutive = false;
		mSeats = 0;
	}


	public String getPersonalID() 
	{
		return mPersonalID;
	}

	public boolean getWheelchair() 
	{
		return mWheelchair;
	}

	public boolean getSaloon() 
	{
		return mSaloon;
	}


	public boolean getExecutive() 
	{
		return mExecutive;
	}


	public int getSeats() 
	{
		return mSeats;
	}
	
	/**
	 * Pieces are joined with no separator, in the order wheelchair, saloon, executive, seats; for
	 * example a saloon with 7 seats gives the saloon string followed by "7s", and a 4-seat car
	 * with no flags gives an empty string.
	 */
	public String getInfo(Context context)
	{
		String info = "";
		if(mWheelchair)
			info+=context.getString(R.string.vehicle_type_wheelchair);
		if(mSaloon)
			info+=context.getString(R.string.vehicle_type_saloon);
		if(mExecutive)
			info+=context.getString(R.string.vehicle_type_executive);
		if(mSeats > 4)
			info+=Integer.toString(mSeats) + "s";
		return info;
	}

	public String getPlate()
	{
		return mPlate;
	}	
}
