/*
 * Holds one account read from a JSON object: reference, name, type, driver notes, a list of
 * AccountField entries built from a nested object, and three yes/no flags. fromJSONObject lets the
 * base class parse first and then fills its own fields. clearObject resets them to null or false.
 * getPasswordError reads the inherited error map under the password key.
 */
package com.belroNex.API.Entities;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Account extends Entity {

	private static final String PASSWORD_KEY = "password";
	
	private String mPersonalID;
	private String mName;
	private String mType;
	private String mDriverNotes;
	private AccountField[] mFields;
	private boolean mTollsOK;
	private boolean mTipsOK;
	private boolean mPINRequired;

    @Override
    public void fromJSONObject(JSONObject jsonObject) throws JSONException {
		super.fromJSONObject(jsonObject);
		
		// If the key iterator is null, the method returns and every field keeps its previous
		// value.
		if (jsonObject.keys() == null)
			return;
		
		// Checking has before optString makes an absent key give null rather than the empty string
		// that optString returns for a missing key.
		mPersonalID = jsonObject.has("ref") ? jsonObject.optString("ref") : null;
		mName = jsonObject.has("name") ? jsonObject.optString("name") : null;
		
		mType = jsonObject.has("type") ? jsonObject.optString("type") : null;
		
		mDriverNotes = jsonObject.has("driver_notes") ? jsonObject.optString("driver_notes") : null;
		
		// getJSONObject throws JSONException if "fields" is present but is not an object.
		JSONObject fields = jsonObject.has("fields") ? jsonObject.getJSONObject("fields") : null;
		
		if (fields != null) {
			// The array is sized by the key count, and each key becomes one AccountField whose key
			// is the JSON key. The order is that of the object's key iteration.
			mFields = new AccountField[fields.length()];
			Iterator<String> iterator = fields.keys();
			// A null iterator leaves the array at full length with every slot null.
			if (iterator != null) {
				int counter = 0;
				while (iterator.hasNext()) {
					String key = iterator.next();
					AccountField field = new AccountField();
					// Throws JSONException if any field's value is not itself a JSON object.
					field.fromJSONObject(key, fields.getJSONObject(key));
					mFields[counter++] = field;
				}
			}
		}
		
		// Each flag is true only when the key is present and its text is "1" or "true" in any
		// case. For example "TRUE" gives true, while "0", "yes" or an absent key give false.
		mTipsOK = jsonObject.has("tips_ok") && (jsonObject.optString("tips_ok").compareToIgnoreCase("1") == 0 || jsonObject.optString("tips_ok").compareToIgnoreCase("true") == 0);
		mTollsOK = jsonObject.has("tolls_ok") && (jsonObject.optString("tolls_ok").compareToIgnoreCase("1") == 0 || jsonObject.optString("tolls_ok").compareToIgnoreCase("true") == 0);
		mPINRequired = jsonObject.has("pin_required") && (jsonObject.optString("pin_required").compareToIgnoreCase("1") == 0 || jsonObject.optString("pin_required").compareToIgnoreCase("true") == 0);
		
	}

	@Override
	protected void clearObject() {
		super.clearObject();

		mPersonalID = null;
		mName = null;
		mType = null;
		mDriverNotes = null;
		mFields = null;
		
		mTollsOK = false;
		mTipsOK = false;
		mPINRequired = false;
	}
	
	public String getPersonalID() {
		return mPersonalID;
	}

	public String getName() {
		return mName;
	}

	public String getType() {
		return mType;
	}

	public String getDriverNotes() {
		return mDriverNotes;
	}

	public AccountField[] getFields() {
		return mFields;
	}
	
	public boolean getTollsOK() {
		return mTollsOK;
	}
	
	public boolean getTipsOK() {
		return mTipsOK;
	}
	
	public boolean getPINRequired() {
		return mPINRequired;
	}
    
    /**
     * Returns the message stored under "password" in the inherited error map, or null when the map
     * is null or has no such entry.
     */
    public String getPasswordError() {
		if (mErrors != null && mErrors.containsKey(PASSWORD_KEY))
			return mErrors.get(PASSWORD_KEY);
    	return null;
    }

}
