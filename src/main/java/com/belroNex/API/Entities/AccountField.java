/*
 * Holds one account field: its key, its current value and an AccountFieldStructure describing it.
 * There are two parse paths. The overriding fromJSONObject reads key and value and parses a nested
 * "structure" object. The keyed overload, which Account uses for each entry of its fields object,
 * takes the key from the caller and parses the same JSON object as the structure. getError and
 * setError share the inherited error map under the "value" key.
 */
package com.belroNex.API.Entities;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountField extends Entity {

	private static final String VALUE_KEY = "value";
	
	private String mKey;
	private String mValue;
	private AccountFieldStructure mStructure;

	@Override
	public void fromJSONObject(JSONObject jsonObject) throws JSONException {
		super.fromJSONObject(jsonObject);
		
		if (jsonObject.keys() == null)
			return;
		
		mKey = jsonObject.has("key") ? jsonObject.optString("key") : null;
		
		mValue = jsonObject.has("value") ? jsonObject.optString("value") : null;
		
		// The structure is built only when present; otherwise mStructure keeps its earlier value,
		// which is null after clearObject.
		if (jsonObject.has("structure")) {
			mStructure = new AccountFieldStructure();
			mStructure.fromJSONObject(jsonObject.getJSONObject("structure"));
		}
	}

	public void fromJSONObject(String key, JSONObject jsonObject) throws JSONException {
		super.fromJSONObject(jsonObject);
		
		if (jsonObject.keys() == null)
			return;
		
		mKey = key;
		
		mValue = jsonObject.has("value") ? jsonObject.optString("value") : null;
		
		// The same JSON object feeds both the value above and the structure, so structure keys
		// such as title or regex sit beside "value" in one object.
		mStructure = new AccountFieldStructure();
		mStructure.fromJSONObject(jsonObject);
				
	}

	@Override
	protected void clearObject() {
		super.clearObject();
		
		mKey = null;
		mValue = null;
		mStructure = null;
	}
	
	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}

	public AccountFieldStructure getStructure() {
		return mStructure;
	}
	
	/**
	 * Replaces only the local value; the structure and any stored error are unchanged.
	 */
	public void setVaue(String value) {
		mValue = value;
	}
	
    public String getError() {
		if (mErrors != null && mErrors.containsKey(VALUE_KEY))
			return mErrors.get(VALUE_KEY);
    	return null;
    }
	
    /**
     * Creates the error map on first use and overwrites any earlier error stored for the value
     * key.
     */
    public void setError(String error) {
		if (mErrors == null)
			mErrors = new HashMap<String, String>();
		mErrors.put(VALUE_KEY, error);
    }
    
	public boolean toJSON() {
		return false;
	}

}
