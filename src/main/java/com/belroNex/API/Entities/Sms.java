/*
 * Holds a phone number and a message text, built either directly or from the "phone" and "text"
 * keys of a JSON payload. send passes them to the given activity's sendSMS, but only when both are
 * non-null and non-empty, and does nothing otherwise.
 */
package com.belroNex.API.Entities;

import java.util.Iterator;

import com.belroNex.Driver.belroNexActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class Sms extends Entity {

	// ------------------------------------------------------------------
	// Variables section
	// ------------------------------------------------------------------
	private String mPhone;
	private String mMessage;

	// ------------------------------------------------------------------
	// Constructors section
	// ------------------------------------------------------------------
	public Sms() {
		super();
	}

	/**
	 * Stores the values as given. send later skips the call if either is null or empty.
	 */
	public Sms(String phone, String message) {
		super();

		mPhone = phone;
		mMessage = message;
	}

	// ------------------------------------------------------------------
	// IAPIData section
	// ------------------------------------------------------------------

	public void fromJSONObject(JSONObject jObj) throws JSONException {
		super.fromJSONObject(jObj);

		final Iterator<String> it = jObj.keys();
		if (it != null) {
			mPhone = jObj.has("phone") ? jObj.optString("phone") : null;
			mMessage = jObj.has("text") ? jObj.optString("text") : null;
		}
	}

	protected void clearObject() {
		super.clearObject();

		mPhone = null;
		mMessage = null;
	}

	// ------------------------------------------------------------------
	// Getter/Setter section
	// ------------------------------------------------------------------

	public String getPhone() {
		return mPhone;
	}

	public String getMessage() {
		return mMessage;
	}

	// ------------------------------------------------------------------
	// 2. Public section
	// ------------------------------------------------------------------

	public void send(final belroNexActivity activity) {

		// Example: with a phone set and a message of "", the length check fails, so nothing is
		// sent and no error is raised. The activity is used only after all four checks pass.
		if (mPhone != null && mPhone.length() > 0 && mMessage != null
				&& mMessage.length() > 0)
			activity.sendSMS(mPhone, mMessage);
	}
}
