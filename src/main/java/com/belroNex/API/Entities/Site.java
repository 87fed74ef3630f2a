/*
 * Parses a site from JSON into a ref and a title. When "zone_id" is present, it replaces the id
 * that the base Entity parse set. getTitle substitutes "N/A" for a null or empty title, so display
 * code never receives null from it.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Site extends Entity {

	// ------------------------------------------------------------------
	// Variables section
	// ------------------------------------------------------------------
	private String mRef;
	public String mTitle;

	// ------------------------------------------------------------------
	// Constructors section
	// ------------------------------------------------------------------
	public Site() {
		super();
	}

	// ------------------------------------------------------------------
	// IAPIData section
	// ------------------------------------------------------------------

	public void fromJSONObject(JSONObject jObj) throws JSONException {
		super.fromJSONObject(jObj);

		// Falls back to the current mID, so without "zone_id" the value set by the base class is
		// kept. clearObject leaves mID to the base class.
		mID = jObj.has("zone_id") ? jObj.optInt("zone_id") : mID;
		mRef = jObj.has("ref") ? jObj.optString("ref") : null;
		mTitle = jObj.has("title") ? jObj.optString("title") : null;
	}

	protected void clearObject() {
		super.clearObject();

		mRef = null;
		mTitle = null;
	}

	// ------------------------------------------------------------------
	// Getter/Setter section
	// ------------------------------------------------------------------

	public String getRef() {
		return mRef;
	}

	public String getTitle() {
		return (mTitle != null && mTitle.length() != 0) ? mTitle : "N/A";
	}

}
