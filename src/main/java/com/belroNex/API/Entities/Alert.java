/*
 * Holds a name and value pair, filled either from JSON or by the two-argument constructor, plus a
 * comment that only setComment fills.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Alert extends Entity {

	private String mName;
	private String mValue;
	private String mComment;
	
	public Alert() {
		
	}
	
	/**
	 * The value comes first and the name second. For example, new Alert("5", "speed") gives name
	 * "speed" and value "5".
	 */
	public Alert(String value, String name) {
		mName = name;
		mValue = value;
	}

	@Override
	public void fromJSONObject(JSONObject jsonObject) throws JSONException {
		super.fromJSONObject(jsonObject);
		
		if (jsonObject.keys() == null)
			return;
		
		// The comment is not read from JSON, so it keeps whatever setComment last stored.
		mName = jsonObject.has("name") ? jsonObject.optString("name") : null;
		mValue = jsonObject.has("value") ? jsonObject.optString("value") : null;
		
	}

	@Override
	protected void clearObject() {
		super.clearObject();
		
		mName = null;
		mValue = null;
		mComment = null;
	}
	
	public String getName() {
		return mName;
	}

	public void setName(String value) {
		mName = value;
	}
	
	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}
	
	public String getComment() {
		return mComment;
	}

	public void setComment(String value) {
		mComment = value;
	}

}
