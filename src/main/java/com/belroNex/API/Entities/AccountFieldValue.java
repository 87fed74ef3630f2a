/*
 * Holds one key/value pair read from a JSON object, on top of the base Entity parsing, and resets
 * both fields to null when the object is cleared.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFieldValue extends Entity {

	private String mKey;
	private String mValue;

	@Override
	public void fromJSONObject(JSONObject jObj) throws JSONException {
		super.fromJSONObject(jObj);
		if (jObj.keys()!=null) {
			// A missing "key" or "value" leaves that field null, so callers can tell an absent
			// entry from an empty string.
			mKey = jObj.has("key") ? jObj.optString("key") : null;
			mValue = jObj.has("value") ? jObj.optString("value") : null;
		}
	}

	@Override
	protected void clearObject() {
		super.clearObject();
		mKey = null;
		mValue = null;
	}
	
	public String getKey() {
		return mKey;
	}
	
	public String getValue() {
		return mValue;
	}

}
