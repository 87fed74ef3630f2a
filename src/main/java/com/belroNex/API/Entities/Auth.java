/*
 * Reads an authorisation response: session token, reset flags, driver and vehicle identifiers, a
 * zones etag and status times. As side effects it parses a nested "config" object into the
 * PushedConfig singleton and a "client_config" object into the ClientConfig singleton. It then
 * copies driver, vehicle and client details into PushedConfig's PIM data. The driver and vehicle
 * reference getters fall back to stored preferences when the response gave none.
 */
package com.belroNex.API.Entities;

import com.belroNex.Driver.belroNexDriverPreference;

import org.json.JSONException;
import org.json.JSONObject;

public class Auth extends Entity {

	private String mToken;
	private boolean mReset;
	private boolean mResetZones;
	private long mTimestamp;
	private String mDriverRef;
	private String mDriverPsv;
	private String mVehicleRef;
	private int mVehicleID;
	private String mDriverName;	
	private long mDriving;
	private long mLoggedin;
	private long mOff;
	private int mZonesEtag;

    @Override
    public void fromJSONObject(JSONObject jsonObject) throws JSONException {
		super.fromJSONObject(jsonObject);
		
		if (jsonObject == null)
			return;
				
		mToken = jsonObject.has("token") ? jsonObject.optString("token") : null;
		mZonesEtag = jsonObject.has("zones_etag") ? jsonObject.optInt("zones_etag") : 0;
		// Each reset flag is true only when present and its text is "1" or "true" in any case.
		mReset = jsonObject.has("reset") && (jsonObject.optString("reset").equals("1") || jsonObject.optString("reset").compareToIgnoreCase("true") == 0);
		mResetZones = jsonObject.has("reset_zones") && (jsonObject.optString("reset_zones").equals("1") || jsonObject.optString("reset_zones").compareToIgnoreCase("true") == 0);
		// Double-quote characters are stripped from the references. For example, a value "\"D12\""
		// becomes D12.
		mDriverRef = jsonObject.has("driver_ref") ? jsonObject.optString("driver_ref").replace("\"", "") : null;
		mDriverPsv = jsonObject.has("driver_psv") ? jsonObject.optString("driver_psv").replace("\"", "") : null;
		mVehicleRef = jsonObject.has("vehicle_ref") ? jsonObject.optString("vehicle_ref").replace("\"", "") : null;
		mVehicleID = jsonObject.has("vehicle_id") ? jsonObject.optInt("vehicle_id") : 0;
		mDriverName = jsonObject.has("driver_name") ? jsonObject.optString("driver_name") : null;
		
        // getJSONObject throws JSONException if "config" is present but is not an object.
        JSONObject config = jsonObject.has("config") ? jsonObject.getJSONObject("config") : null;
        if (config != null) 
        {
        	// PushedConfig parses config first, and the driver and vehicle entries are written
        	// afterwards from the fields already read above, so those fields must be assigned
        	// before this block.
        	PushedConfig.getInstance().fromJSONObject(config);
        	PushedConfig.getInstance().getPIMData().put("driver_ref", mDriverRef);
        	PushedConfig.getInstance().getPIMData().put("driver_name", mDriverName);
        	PushedConfig.getInstance().getPIMData().put("vehicle_ref", mVehicleRef);
        }

		// Currency, name, address, phone and receipt footer are always copied. The logo is copied
		// only when PIM data has no non-empty "client_logo", preferring the ClientConfig logo and
		// otherwise using the Driverauth logo.
		if (jsonObject.has("client_config")) {
			ClientConfig.getInstance().fromJSONObject(jsonObject.getJSONObject("client_config"));
			PushedConfig.getInstance().getPIMData().put("client_currency", ClientConfig.getInstance().getCurrencySymbol());
			if (!(PushedConfig.getInstance().getPIMData().has("client_logo")) || PushedConfig.getInstance().getPIMData().getString("client_logo").length() == 0) {
				if ((ClientConfig.getInstance().getClientLogo() != null) && (ClientConfig.getInstance().getClientLogo().length() > 0)) {
					PushedConfig.getInstance().getPIMData().put("client_logo", ClientConfig.getInstance().getClientLogo());
				} else {
					PushedConfig.getInstance().getPIMData().put("client_logo", Driverauth.getInstance().getLogo());
				}
			}
			PushedConfig.getInstance().getPIMData().put("client_name", ClientConfig.getInstance().getClientName());
			PushedConfig.getInstance().getPIMData().put("client_address", ClientConfig.getInstance().getClientAddress());
			PushedConfig.getInstance().getPIMData().put("client_phone", ClientConfig.getInstance().getClientPhone());
			PushedConfig.getInstance().getPIMData().put("receipt_footer", ClientConfig.getInstance().getReceiptFooter());
		}

		// Status times default to -1 when absent, while clearObject sets them to 0, so -1 marks a
		// key missing from the last parse. The timestamp defaults to 0.
		mDriving = jsonObject.has("driving") ? jsonObject.optLong("driving") : -1;
		mLoggedin = jsonObject.has("loggedin") ? jsonObject.optLong("loggedin") : -1;
		mOff = jsonObject.has("off") ? jsonObject.optLong("off") : -1;
		mTimestamp = jsonObject.has("t") ? jsonObject.optLong("t") : 0;
	}

	/**
	 * Driver, vehicle, driver name and zones-etag fields are left as they are here.
	 */
	@Override
	protected void clearObject() {
		super.clearObject();
		
		mToken = null;
		mReset = false;
		mResetZones = false;
		mTimestamp = 0;
		
		mDriving = 0;
		mLoggedin = 0;
		mOff = 0;

	}

	public String getToken() {
		return mToken;
	}
	
	public int getZonesEtag() {
		return mZonesEtag;
	}
	
	public boolean getReset() {
		return mReset;
	}
	
	public boolean getResetZones() {
		return mResetZones;
	}

	/**
	 * Falls back to the username saved in preferences when the response had no "driver_ref".
	 */
	public String getDriverRef() {
		if (mDriverRef != null)
			return mDriverRef;
		
		return belroNexDriverPreference.getInstance().getUsername();
	}

	public String getDriverPsv() {
		return mDriverPsv;
	}

	/**
	 * Falls back to the vehicle saved in preferences when the response had no "vehicle_ref".
	 */
	public String getVehicleRef() {
		if (mVehicleRef != null)
			return mVehicleRef;
		
		return belroNexDriverPreference.getInstance().getVehicle();
	}
	
	public int getVehicleID() {
		return mVehicleID;
	}

    public String getDriverName() {
    	return mDriverName;
    }
	
	public long getDriving() {
		return mDriving;
	}

	public long getLoggedin() {
		return mLoggedin;
	}

	public long getOff() {
		return mOff;
	}

	public long getTimestamp() {
		return mTimestamp;
	}
	
}
