package com.belroNex.API.Entities;

import com.belroNex.API.Entities.enums.AccountFieldType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountFieldStructure extends Entity {

	private String mKey;
	private String mTitle;
	private String mRegex;
	private String mDescription;
	private AccountFieldType mType;
	private String[] mValues;
	private boolean mRequired;
	private String mDummy;

    @Override
    public void fromJSONObject(JSONObject jsonObject) throws JSONException {
		super.fromJSONObject(jsonObject);
		
		if (jsonObject.keys() == null)
			return;
		
		mKey = jsonObject.has("key") ? jsonObject.optString("key") : null;
		mTitle = jsonObject.has("title") ? jsonObject.optString("title") : null;
		mRegex = jsonObject.has("regex") ? jsonObject.optString("regex") : null;
		mDescription = jsonObject.has("description") ? jsonObject.optString("description") : null;
		// Looks up the upper-cased name, e.g. "list" as "LIST". A name with no matching constant
		// throws IllegalArgumentException. A missing key gives NONE.
		mType = jsonObject.has("type") ? AccountFieldType.valueOf(jsonObject.optString("type").toUpperCase()) : AccountFieldType.NONE;
		// Only exactly "1" or "true" in any case counts as required. "01" or "yes" gives false.
		mRequired = jsonObject.has("required") && (jsonObject.optString("required").equals("1") || jsonObject.optString("required").compareToIgnoreCase("true") == 0);
		mDummy = jsonObject.has("dummy") ? jsonObject.optString("dummy") : null;
		
		// If "values" is present but not an array, getJSONArray throws JSONException. If it is
		// absent, mValues is not assigned here.
		JSONArray values = jsonObject.has("values") ? jsonObject.getJSONArray("values") : null;
		
		if (values != null) {
			mValues = new String[values.length()];
			for (int counter = 0; counter < values.length(); counter++) {
				// getString requires each entry to be convertible to a string, or it throws.
				mValues[counter] = values.getString(counter);
			}
		}
						
	}

	@Override
	protected void clearObject() {
		super.clearObject();
		
		mKey = null;
		mTitle = null;
		mRegex = null;
		mDescription = null;
		// Reset to NONE rather than null, matching the value a parse gives when "type" is missing.
		mType = AccountFieldType.NONE;
		mValues = null;
		mRequired = false;
		mDummy = null;
		
	}
	
    /**
     * The unique key for the field (most interface elements should use title for display and key internally).
     */
	public String getKey() {
		return mKey;
	}

	/**
	 * Usually slightly more descriptive key, for use in interface elements to start with.
	 */
	public String getTitle() {
		return mTitle;
	}
	
	/**
	 * Regex string for validation purposes.
	 */
	public String getRegex() {
		return mRegex;
	}

	/**
	 * May contain extra text about what constitutes a valid field entry and why it's required etc.
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Field type.
	 *
	 */
	public AccountFieldType getType() {
		return mType;
	}
	
	/**
	 * Can be an array of strings; if empty array, or not present at all, presume free text entry field.
	 */
	public String[] getValues() {
		return mValues;
	}

	/**
	 * Must the user specify this information or not.
	 */
	public boolean getRequired() {
		return mRequired;
	}
	
	/**
	 * Value must match regex, not match dummy conditions (if specified).
	 */
	public String getDummy() {
		return mDummy;
	}

}
