/*
 * Holds a single title string read from JSON, null when the "title" key is missing, on top of the
 * id and errors that Entity parses.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends Entity {

	private String mTitle;

	public void fromJSONObject(JSONObject item) throws JSONException {
		super.fromJSONObject(item);
		mTitle = item.has("title") ? item.optString("title") : null ;
	}
	
	@Override
	protected void clearObject() {
		super.clearObject();
		mTitle = null;
	}

	public String getTitle() {
		return mTitle;
	}	

}
