/*
 * Parses a question from JSON into a title and a map of value strings, which plain getters expose.
 * When a "values" object is present, it is copied key by key into a new map, and optString turns
 * each value, including numbers and booleans, into text. When the key is absent, this method
 * leaves the map as it was, and the map is null on a fresh or cleared object.
 */
package com.belroNex.API.Entities;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Question extends Entity {

	// ------------------------------------------------------------------
	// Variables section
	// ------------------------------------------------------------------
	private String mTitle;
	private HashMap<String, String> mValues;

	// ------------------------------------------------------------------
	// Constructors section
	// ------------------------------------------------------------------
	public Question() {
		super();
	}

	// ------------------------------------------------------------------
	// IAPIData section
	// ------------------------------------------------------------------

	public void fromJSONObject(JSONObject jObj) throws JSONException {
		super.fromJSONObject(jObj);

		final Iterator<String> it = jObj.keys();
		if (it != null) {
			mTitle = jObj.has("title") ? jObj.optString("title") : null;

			JSONObject objVal = null;
			if (jObj.has("values")) {
				// getJSONObject throws JSONException if "values" exists but is not an object.
				objVal = jObj.getJSONObject("values");
			}
			if (objVal != null) {
				mValues = new HashMap<String, String>();
				final Iterator<String> it2 = objVal.keys();
				while (it2.hasNext()) {
					final String iKey = it2.next();
					final String strValue = objVal.optString(iKey);
					mValues.put(iKey, strValue);
				}
			}
		}
	}

	protected void clearObject() {
		super.clearObject();

		mTitle = null;
		mValues = null;
	}

	// ------------------------------------------------------------------
	// Getter/Setter section
	// ------------------------------------------------------------------

	public String getTitle() {
		return mTitle;
	}

	/**
	 * Returns the stored map itself, so a caller's changes show up in this object.
	 */
	public HashMap<String, String> getValues() {
		return mValues;
	}
}
