/*
 * Holds access point settings read from JSON. Each string setting becomes null when its key is
 * absent or its text is "null". The mcc and mnc settings fall back to fixed defaults instead, and
 * the two integers fall back to 0. Parsing has no key-iterator check, and clearObject resets only
 * base class state, so earlier values stay until the next parse assigns every field again.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Apn extends Entity {

	private int mClientID;
	private String mName;
	private String mApn;
	private String mPort;
	private String mProxy;
	private String mPassword;
	private String mMmsc;
	private String mServer;
	private String mUsername;
	private String mMmsProxy;
	private String mMmsPort;
	private String mMnc;
	private String mMcc;
	private int mAuthenticationType;
	private String mApnType;

	@Override
	public void fromJSONObject(JSONObject jsonObject) throws JSONException {
		super.fromJSONObject(jsonObject);
		
		// optInt also gives 0 when the key is present but not numeric.
		mClientID = jsonObject.has("client_id") ? jsonObject.optInt("client_id") : 0;
		// A value whose text is exactly "null" is treated the same as a missing key.
		mName = jsonObject.has("name") && !jsonObject.optString("name").equals("null") ? jsonObject.optString("name") : null;
		mApn = jsonObject.has("apn") && !jsonObject.optString("apn").equals("null") ? jsonObject.optString("apn") : null;
		mProxy = jsonObject.has("proxy") && !jsonObject.optString("proxy").equals("null") ? jsonObject.optString("proxy") : null;
		mPort = jsonObject.has("port") && !jsonObject.optString("port").equals("null") ? jsonObject.optString("port") : null;
		mUsername = jsonObject.has("username") && !jsonObject.optString("username").equals("null") ? jsonObject.optString("username") : null;
		mPassword = jsonObject.has("password") && !jsonObject.optString("password").equals("null") ? jsonObject.optString("password") : null;
		mServer = jsonObject.has("server") && !jsonObject.optString("server").equals("null") ? jsonObject.optString("server") : null;
		mMmsc = jsonObject.has("mmsc") && !jsonObject.optString("mmsc").equals("null") ? jsonObject.optString("mmsc") : null;
		mMmsProxy = jsonObject.has("mms_proxy") && !jsonObject.optString("mms_proxy").equals("null") ? jsonObject.optString("mms_proxy") : null;
		mMmsPort = jsonObject.has("mms_port") && !jsonObject.optString("mms_port").equals("null") ? jsonObject.optString("mms_port") : null;
		// mcc and mnc get fixed default codes rather than null when absent or "null".
		mMcc = jsonObject.has("mcc") && !jsonObject.optString("mcc").equals("null") ? jsonObject.optString("mcc") : "226";
		mMnc = jsonObject.has("mnc") && !jsonObject.optString("mnc").equals("null") ? jsonObject.optString("mnc") : "01";
		// Authentication type is 0 when absent or not numeric.
		mAuthenticationType = jsonObject.has("authentication_type") ? jsonObject.optInt("authentication_type") : 0;
		mApnType = jsonObject.has("apn_type") && !jsonObject.optString("apn_type").equals("null") ? jsonObject.optString("apn_type") : null;
		
	}
	
	/**
	 * Only base class state is cleared here; every setting keeps its value until fromJSONObject
	 * runs again.
	 */
	@Override
	protected void clearObject() {
		super.clearObject();
		
	}

	public int getClientID() {
		return mClientID;
	}

	public String getName() {
		return mName;
	}

	public String getApn() {
		return mApn;
	}

	public String getPort() {
		return mPort;
	}

	public String getProxy() {
		return mProxy;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getMmsc() {
		return mMmsc;
	}

	public String getServer() {
		return mServer;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getMmsProxy() {
		return mMmsProxy;
	}

	public String getMmsPort() {
		return mMmsPort;
	}

	public String getMnc() {
		return mMnc;
	}

	public String getMcc() {
		return mMcc;
	}

	public int getAuthenticationType() {
		return mAuthenticationType;
	}

	public String getApnType() {
		return mApnType;
	}

}
