/*
 * Reads a client record from a JSON object into five string fields, each null when its key is
 * absent, and exposes them through getters. Parsing goes through Entity.fromJSONObject first,
 * which calls the overridden clearObject, so values from an earlier parse never carry over into
 * the new one.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Client extends Entity {

	private String mURL;
	private String mPhoneNumber;
	private String mName;
	private String mAPIKey;
	private String mLanguage;
	
	public void fromJSONObject(JSONObject item) throws JSONException {
		super.fromJSONObject(item);		
		if (item.keys() != null) {
			// The URL is read from the "logo" key.
			mURL = item.has("logo") ? item.optString("logo") : null;
			mPhoneNumber = item.has("phone") ? item.optString("phone") : null ;
			mName = item.has("name") ? item.optString("name") : null ;
			mAPIKey = item.has("apikey") ? item.optString("apikey") : null ;
			mLanguage = item.has("lang") ? item.optString("lang") : null ;
		}
	}

	@Override
	protected void clearObject() {
		super.clearObject();
		mURL = null;
		mPhoneNumber = null;
		mName = null;
		mAPIKey = null;
		mLanguage = null;
	}	

	public String getURL() {
		return mURL;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public String getName() {
		return mName;
	}

	public String getAPIKey() {
		return mAPIKey;
	}

	public String getLanguage() {
		return mLanguage;
	}

}
