/*
 * Parses one driver's summary (reference, name, position, coordinates, status and reason codes,
 * vehicle and booking status). getStatusInfo turns the status combination into a string resource
 * id for display. Numeric fields default to 0 when their key is missing.
 */
package com.belroNex.API.Entities;

import com.belroNex.DriverMC.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverInfo extends Entity {
	
	private String mPersonalID;
	private String mName;
	private int mPosition;
	private int mTotal;
	private double mLatitude;
	private double mLongitude;
	private int mStatus;
	private int mReason;
	private Vehicle mVehicle;
	private String mBookingStatus;

	
	public void fromJSONObject(JSONObject item) throws JSONException {
		super.fromJSONObject(item);
		mPersonalID =  item.has("ref") ? item.optString("ref") : null;
		mName =  item.has("name") ? item.optString("name") : null;
		mPosition =  item.has("position") ? item.optInt("position") : 0;
		mTotal =  item.has("total") ? item.optInt("total") : 0;
		mLatitude =  item.has("latitude") ? item.optDouble("latitude") : 0;
		mLongitude =  item.has("longitude") ? item.optDouble("longitude") : 0;
		mStatus =  item.has("status") ? item.optInt("status") : 0;
		mReason =  item.has("reason") ? item.optInt("reason") : 0;
		
		// The vehicle is parsed only when present, so getVehicle returns null otherwise.
		if(item.has("vehicle")){
			mVehicle =  new Vehicle();
			mVehicle.fromJSONObject(item.getJSONObject("vehicle")) ;
		}
		mBookingStatus =  item.has("booking_status") ? item.optString("booking_status") : null;
	}
	
	@Override
	protected void clearObject() {
		super.clearObject();
		mPersonalID = null;
		mName = null;
		mTotal = 0;
		mPosition = 0;
		mLatitude = 0;
		mLongitude = 0;
		// Status and reason reset to 1 here, but fromJSONObject then writes 0 for a missing key,
		// so after a parse an absent status is 0.
		mStatus = 1;
		mReason = 1;
		mVehicle = null;
		mBookingStatus = null;
	}

	public String getPersonalID() {
		return mPersonalID;
	}

	public String getName() {
		return mName;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public Vehicle getVehicle() {
		return mVehicle;
	}
	
	/**
	 * Maps status and reason to a resource id. Status 1 is available. Status 2 is booked, refined
	 * by booking status when that is set, with reason 4 taking priority over a "DROPPINGOFF"
	 * status (any case). Status 3 with reason 1 or 2 is engaged or stepped out. Every other pair
	 * falls to logout, for example status 3 with reason 4, or status 0 from a missing key.
	 */
	public int getStatusInfo() {
		if (mStatus == 1)
			return R.string.driverinfo_available;
		if (mStatus == 2)
			if (mBookingStatus != null)
				if (mReason == 4)
					return R.string.driverinfo_booked_stc;
				else if (mBookingStatus.equalsIgnoreCase("DROPPINGOFF"))
					return R.string.driverinfo_booked_pob;
				else
					return R.string.driverinfo_booked_enroute;
			else
				return R.string.driverinfo_booked;
		if (mStatus == 3 && mReason == 1)
			return R.string.driverinfo_engaged;
		if (mStatus == 3 && mReason == 2)
			return R.string.driverinfo_stepped_out;
		return R.string.driverinfo_logout;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public int getReason() {
		return mReason;
	}

	public int getPosition() {
		return mPosition;
	}
	
	public int getTotal(){
		return mTotal;
	}
	
	public String getBookingStatus() {
		return mBookingStatus;
	}

}
