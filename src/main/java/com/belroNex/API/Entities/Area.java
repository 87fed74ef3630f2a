/*
 * Holds an area's reference and name read from JSON. toString returns the name, so the area
 * displays as its name wherever its string form is used.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Area extends Entity {

	private String mPersonalID;
	/**
	 * The name field is public, so outside code can change it directly. getName and toString both
	 * return it.
	 */
	public String mName;

	@Override
	public void fromJSONObject(JSONObject jsonObject) throws JSONException {
		super.fromJSONObject(jsonObject);
		
		// Unlike the other entities here, there is no key-iterator check before reading.
		mPersonalID = jsonObject.has("ref") ? jsonObject.optString("ref") : null;
		mName = jsonObject.has("name") ? jsonObject.optString("name") : null;
	}

	@Override
	protected void clearObject() {
		super.clearObject();
		
		mPersonalID = null;
		mName = null;
	}
	
	public String getPersonalID() {
		return mPersonalID;
	}

	public String getName() {
		return mName;
	}
	
	@Override
	public String toString() {
		return mName;
	}

}
