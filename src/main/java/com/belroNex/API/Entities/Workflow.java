/*
 * Adds a single type string, read from the "type" key, on top of the base Entity fields, and
 * clearObject sets it back to null.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Workflow extends Entity
{
	private String mType;

	@Override
	public void fromJSONObject(JSONObject jsonobject) throws JSONException 
	{
		super.fromJSONObject(jsonobject);
		if(jsonobject.keys() != null)
		{
			mType = jsonobject.has("type") ? jsonobject.optString("type") : null;
		}
	}
	
	

	@Override
	protected void clearObject() 
	{
		super.clearObject();
		mType = null;
	}



	public String getType()
	{
		return mType;
	}
	
	
}
