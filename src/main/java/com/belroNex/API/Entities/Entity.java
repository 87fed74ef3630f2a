/*
 * Base of the JSON-backed entities. fromJSONObject first calls clearObject, which subclasses
 * override to reset their own fields, then reads the id and any server errors. Subclasses call
 * super.fromJSONObject before assigning their own fields, since the reset would otherwise wipe
 * them.
 */
package com.belroNex.API.Entities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Entity {

	protected int mID;
	protected Map<String, String> mErrors;
	
	public void fromJSONObject(JSONObject item) throws JSONException {
		clearObject();
		// A missing id is stored as -1, the same value clearObject sets.
		mID = item.has("id") ? item.optInt("id") : -1;
		if(item.has("errors")){
			JSONObject errors =  item.has("errors") ? item.getJSONObject("errors") : null;
			if(errors != null){
				Iterator<String> temp = errors.keys();
				// Each key of "errors" becomes a map entry holding its string value, and a fresh
				// map replaces the old one. When the JSON has no errors, the previous map is kept,
				// since clearObject does not touch it.
				mErrors = new HashMap<String, String>();
				if(temp != null){  
					 while (temp.hasNext()) {  
						 String key = temp.next();  
						 mErrors.put(key, errors.getString(key)); 
					} 
				}
			}
		}
	}

	protected void clearObject(){
		mID = -1;
	}
	
	public int getID() {
		return mID;
	}

	public void setID(int id) {
		this.mID = id;
	}
	
	public void setErrors(Map<String, String> errors){
		this.mErrors = errors;
	}

}
