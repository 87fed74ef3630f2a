/*
 * Holds one XML string read from the "xml" key of a JSON payload, after the base Entity has parsed
 * its own fields. The value is null when the key is absent, and clearObject resets it to null.
 */
package com.belroNex.API.Entities;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt extends Entity {

	// ------------------------------------------------------------------
	// Variables section
	// ------------------------------------------------------------------
	private String mXML;

	// ------------------------------------------------------------------
	// Constructors section
	// ------------------------------------------------------------------
	public Receipt() {
		super();
	}

	// ------------------------------------------------------------------
	// IAPIData section
	// ------------------------------------------------------------------

	public void fromJSONObject(JSONObject jObj) throws JSONException {
		super.fromJSONObject(jObj);

		final Iterator<String> it = jObj.keys();
		if (it != null) {
			// optString turns a non-string value into its text form, so the getter sees a String
			// whenever the key exists.
			mXML = jObj.has("xml") ? jObj.optString("xml") : null;
		}
	}

	protected void clearObject() {
		super.clearObject();

		mXML = null;
	}

	// ------------------------------------------------------------------
	// Getter/Setter section
	// ------------------------------------------------------------------

	public String getXML() {
		return mXML;
	}
}
