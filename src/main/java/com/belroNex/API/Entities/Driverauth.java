/*
 * Holds the company connection settings (host, client id, API key, logo, name and SSL flags) in
 * one process-wide instance reached through getInstance. The values come either from a JSON
 * response via fromJSONObject or from stored preferences via Initialize. Callers read them from
 * the singleton, and getSecureProtocol derives the URL scheme from them.
 */
package com.belroNex.API.Entities;

import com.belroNex.Driver.belroNexDriverPreference;

import org.json.JSONException;
import org.json.JSONObject;

public class Driverauth extends Entity {
	
	private String 		mHost;
	private int 		mClientId;
	private String 		mAppKey;
	private String 		mLogo;
	private String 		mName;
	private boolean 	mAllowVehicleChange;
	private boolean 	mSSL;
	private boolean 	mDisableSSL;
	
	/**
	 * Set only by Initialize; neither fromJSONObject nor clearObject touches it, so a parse does
	 * not mark the object configured.
	 */
	private boolean 	mConfigured;
	
	public static Driverauth mInstance;

	/**
	 * Creates the instance lazily on first use; after clearInstance, the next call builds a new,
	 * empty one.
	 */
	public static Driverauth getInstance() {
		if (mInstance == null)
			mInstance = new Driverauth();
		return mInstance;
	}
	
	public static void clearInstance() {
		mInstance = null;
	}
	
	public void fromJSONObject(JSONObject item) throws JSONException {
		super.fromJSONObject(item);
		if(item != null){
			mHost = item.has("host") ? item.optString("host") : null;
			mClientId = item.has("client_id") ? item.optInt("client_id") : 0;
			mAppKey = item.has("api_key") ? item.optString("api_key") : null;
			mLogo = item.has("logo") ? item.optString("logo") : null;
			mName = item.has("name") ? item.optString("name") : null;
			// Boolean keys count as true only for "1" or a case-insensitive "true".
			mAllowVehicleChange = item.has("allow_vehicle_change") && (item.optString("allow_vehicle_change").equals("1") || item.optString("allow_vehicle_change").compareToIgnoreCase("true") == 0);
			mSSL = item.has("ssl") && (item.optString("ssl").equals("1") || item.optString("ssl").compareToIgnoreCase("true") == 0);
			mDisableSSL = item.has("disable_ssl") && (item.optString("disable_ssl").equals("1") || item.optString("disable_ssl").compareToIgnoreCase("true") == 0);
		}
	}
	
	public void Initialize(belroNexDriverPreference preference){
		// The object counts as configured exactly when a company id is stored; otherwise every
		// field keeps its current value and only the flag becomes false.
		mConfigured =  preference.getCompanyId() != null;
		if(mConfigured){
			mHost = preference.getHost();
			mAppKey = preference.getAppKey();
			mClientId = preference.getClientId();
			mLogo = preference.getLogo();
			mName = preference.getName();
			mAllowVehicleChange = preference.getAllowVehicleChange();
			mSSL = preference.getSSL();
			mDisableSSL = preference.getDisableSSL();			
		}
	}

	@Override
	protected void clearObject() {
		super.clearObject();
		mHost = null;
		mAppKey = null;
		mClientId = 0;
		mLogo = null;
		mName = null;
		mAllowVehicleChange = false;
		mSSL = false;
		mDisableSSL = false;
	}
	
	public boolean isConfigured(){
		return mConfigured;
	}
	
	public String getHost() {
		return mHost;
	}

	public void setHost(String host) {
		this.mHost = host;
	}

	public String getAppKey() {
		return mAppKey;
	}

	public String getLogo() {
		return mLogo;
	}

	public String getName() {
		return mName;
	}

	public int getClientId() {
		return mClientId;
	}
	
	public boolean getAllowVehicleChange(){
		return mAllowVehicleChange;
	}

	public boolean getSSL() {
		return mSSL;
	}
	
	public void setSSL(boolean ssl) {
		this.mSSL = ssl;
	}
	
	public boolean getDisableSSL(){
		return mDisableSSL;
	}
	
	public String getSecureProtocol(){
		return mDisableSSL? "http://" :"https://";
	}
	
}
