/*
 * Maps an account payment type, with its card and service charge settings, from JSON after the
 * base Entity has parsed its own part. fromJSONObject and clearObject cover the same eleven
 * fields, and each override calls its super version first. Only the account ref and the name can
 * be changed afterwards.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Type extends Entity
{
	private int mAccountId;
	private int mAccountCardId;
	private String mAccountRef;
	private String mName;
	private String mType;
	private double mServiceCharge;
	private String mServiceChargeType;
	private double mMinServiceCharge;
	private String mCardIdentifier;
	private String mCardName;
	private String mCardType;

	@Override
	public void fromJSONObject(JSONObject jsonobject) throws JSONException
	{
		// Base fields are parsed first; the fields below are then set whether or not the object
		// has any keys.
		super.fromJSONObject(jsonobject);

		mAccountId = jsonobject.has("account_id") ? jsonobject.optInt("account_id") : 0;
		mAccountCardId = jsonobject.has("accountcard_id") ? jsonobject.optInt("accountcard_id") : 0;
		// The key is read as "acount_ref", spelled as shown, so a JSON field named "account_ref"
		// is not picked up.
		mAccountRef = jsonobject.has("acount_ref") ? jsonobject.optString("acount_ref") : null;
		mName = jsonobject.has("name") ? jsonobject.optString("name") : null;
		mType = jsonobject.has("type") ? jsonobject.optString("type") : null;
		// Service charge and its minimum default to 0.0 when missing, and the type string that
		// goes with them stays null.
		mServiceCharge = jsonobject.has("service_charge") ? jsonobject.optDouble("service_charge") : 0.0;
		mServiceChargeType = jsonobject.has("service_charge_type") ? jsonobject.optString("service_charge_type") : null;
		mMinServiceCharge = jsonobject.has("min_service_charge") ? jsonobject.optDouble("min_service_charge") : 0.0;
		mCardIdentifier = jsonobject.has("card_identifier") ? jsonobject.optString("card_identifier") : null;
		mCardName = jsonobject.has("card_name") ? jsonobject.optString("card_name") : null;
		mCardType = jsonobject.has("card_type") ? jsonobject.optString("card_type") : null;
	}	

	@Override
	protected void clearObject() 
	{
		// Resets every field to the same defaults fromJSONObject uses for missing keys, after the
		// base class clears its own.
		super.clearObject();
		mAccountId = 0;
		mAccountCardId = 0;
		mAccountRef = null;
		mName = null;
		mType = null;
		mServiceCharge = 0.0;
		mServiceChargeType = null;
		mMinServiceCharge = 0.0;
		mCardIdentifier = null;
		mCardName = null;
		mCardType = null;
	}

	public int getAccountId() 
	{
		return mAccountId;
	}

	public int getAccountCardId() 
	{
		return mAccountCardId;
	}

	public String getAccountRef() {
		return mAccountRef;
	}

	public String getName() 
	{
		return mName;
	}


	public String getType()
	{
		return mType;
	}

	public double getServiceCharge() 
	{
		return mServiceCharge;
	}


	public String getServiceChargeType() 
	{
		return mServiceChargeType;
	}


	public double getMinServiceCharge() 
	{
		return mMinServiceCharge;
	}


	public String getCardIdentifier() 
	{
		return mCardIdentifier;
	}


	public String getCardName() 
	{
		return mCardName;
	}


	public String getCardType() 
	{
		return mCardType;
	}

	public void setAccountRef(String mAccountRef) {
		this.mAccountRef = mAccountRef;
	}

	public void setName(String name)
	{
		mName = name;
	}


}
