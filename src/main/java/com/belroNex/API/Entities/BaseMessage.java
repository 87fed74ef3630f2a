/*
 * Holds a single message text read from the "message" key of a JSON object, or null when that key
 * is absent.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseMessage extends Entity {
	
	private String mMessage; 
	
	@Override
    public void fromJSONObject(JSONObject jsonObject) throws JSONException {
		super.fromJSONObject(jsonObject);
		
		// A null key iterator leaves the previous message in place.
		if (jsonObject.keys() == null)
			return;
		
		mMessage = jsonObject.has("message") ? jsonObject.optString("message") : null;
	}

	@Override
	protected void clearObject() {
		super.clearObject();
		
		mMessage = null;
	}

	public String getMessage() {
		return mMessage;
	}
	
}
