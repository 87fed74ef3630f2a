/*
 * Reads a user's name, phone, email and direct connect phone from JSON on top of the base Entity
 * fields, and clearObject resets the same four to null.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends Entity
{
	private String mName;
	private String mPhone;
	private String mEmail;
	private String mDirectConnectPhone;

	@Override
	public void fromJSONObject(JSONObject jsonobject) throws JSONException
	{
		super.fromJSONObject(jsonobject);
		if(jsonobject.keys() != null)
		{
			mName = jsonobject.has("name") ? jsonobject.optString("name") : null;
			mPhone = jsonobject.has("phone") ? jsonobject.optString("phone") : null;
			mEmail = jsonobject.has("email") ? jsonobject.optString("email") : null;
			// The direct connect number comes from the "direct_connect" key; any missing key
			// leaves its field null.
			mDirectConnectPhone = jsonobject.has("direct_connect") ? jsonobject.optString("direct_connect") : null;
		}
	}


	@Override
	protected void clearObject() {
		super.clearObject();
		mName = null;
		mPhone = null;
		mEmail = null;
		mDirectConnectPhone = null;
	}


	public String getName()
	{
		return mName;
	}


	public String getPhone()
	{
		return mPhone;
	}


	public String getDirectConnectPhone() 
	{
		return mDirectConnectPhone;
	}


	public String getEmail() 
	{
		return mEmail;
	}

}
