/*
 * Parses a report description from JSON into a label, key, report text, message and an optional
 * map of buttons, all read as strings. Each parse sets every field again, so a key missing from
 * the payload leaves its field null rather than keeping an old value. The two-argument constructor
 * builds a report without JSON and fills only the label and key.
 */
package com.belroNex.API.Entities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Report extends Entity {

	// ------------------------------------------------------------------
	// Variables section
	// ------------------------------------------------------------------
	private String mLabel;
	private String mKey;
	private String mReport;
	private String mMessage;
	private HashMap<String, String> mButtons;

	// ------------------------------------------------------------------
	// Constructors section
	// ------------------------------------------------------------------
	public Report() {
		super();
	}

	/**
	 * strID becomes the label and strData becomes the key. The report, message and buttons stay
	 * null.
	 */
	public Report(final String strID, final String strData) {
		super();

		mLabel = strID;
		mKey = strData;
	}

	// ------------------------------------------------------------------
	// IAPIData section
	// ------------------------------------------------------------------

	public void fromJSONObject(JSONObject jObj) throws JSONException {
		super.fromJSONObject(jObj);

		final Iterator<String> it = jObj.keys();
		if (it != null) {
			mLabel = jObj.has("label") ? jObj.optString("label") : null;
			mKey = jObj.has("key") ? jObj.optString("key") : null;
			mReport = jObj.has("report") ? jObj.optString("report") : null;
			mMessage = jObj.has("message") ? jObj.optString("message") : null;
			// Reset before the optional block, so a payload without "buttons" leaves getButtons
			// returning null.
			mButtons = null;

			if (jObj.has("buttons")) {
				// Throws JSONException if "buttons" exists but is not an object. The fields above
				// are already set by then.
				final JSONObject objButtons = jObj.getJSONObject("buttons");

				mButtons = new HashMap<String, String>();
				final Iterator<String> iterator = objButtons.keys();
				while (iterator.hasNext()) {
					final String strKey = iterator.next();
					mButtons.put(strKey, objButtons.getString(strKey));
				}
			}
		}
	}

	protected void clearObject() {
		super.clearObject();

		mLabel = null;
		mKey = null;
		mReport = null;
		mMessage = null;
		mButtons = null;
	}

	// ------------------------------------------------------------------
	// Getter/Setter section
	// ------------------------------------------------------------------

	public String getLabel() {
		return mLabel;
	}

	public String getKey() {
		return mKey;
	}

	public String getReport() {
		return mReport;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * Returns the live map or null, and callers must handle both.
	 */
	public Map<String, String> getButtons() {
		return mButtons;
	}
}
