/*
 * Reads a single route distance, as a double, from the "distance" key of a JSON payload after the
 * base Entity's own parsing. The distance stays 0.0 when the key is absent, and clearObject resets
 * it to 0.0.
 */
package com.belroNex.API.Entities;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Route extends Entity {

	// ------------------------------------------------------------------
	// Variables section
	// ------------------------------------------------------------------
	private double mDistance;

	// ------------------------------------------------------------------
	// Constructors section
	// ------------------------------------------------------------------
	public Route() {
		super();
	}

	// ------------------------------------------------------------------
	// IAPIData section
	// ------------------------------------------------------------------

	public void fromJSONObject(JSONObject jObj) throws JSONException {
		super.fromJSONObject(jObj);

		final Iterator<String> it = jObj.keys();
		if (it != null) {
			// optDouble yields NaN rather than 0.0 if the key exists but holds a non-numeric
			// value.
			mDistance = jObj.has("distance") ? jObj.optDouble("distance") : 0.0;
		}
	}

	protected void clearObject() {
		super.clearObject();

		mDistance = 0.0;
	}

	// ------------------------------------------------------------------
	// Getter/Setter section
	// ------------------------------------------------------------------

	public double getDistance() {
		return mDistance;
	}

}
