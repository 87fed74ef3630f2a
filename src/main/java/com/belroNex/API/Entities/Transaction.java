/*
 * Holds one payment transaction that is read from and written to JSON. fromJSONObject fills the
 * fields from a server object and builds a fresh nested TransactionData, toJSON writes back only
 * the fields that carry a value, and setters let callers build a transaction to send. Status and
 * the refunded flag are only read, never written, and isSuccesfull and isAuthorized combine them.
 * The trip id and extra object are only written out, never parsed.
 */
package com.belroNex.API.Entities;

import com.belroNex.API.Entities.enums.TransactionStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction extends Entity 
{
	private double mAmout;
	private long mDate;
	private String mAuthcode;
	private String mTripId;
	private JSONObject mExtra;
	private String mLastFour;
	private String mSchema;
	private String mRef;
	private int mAccountId;
	private TransactionStatus mStatus;
	private TransactionData mData;
	private boolean mRefunded;

	/**
	 * Starts with an empty TransactionData so getData and toJSON have a nested object before any
	 * parse.
	 */
	public Transaction()
	{
		mData = new TransactionData();
	}

	@Override
	public void fromJSONObject(JSONObject jsonobject) throws JSONException 
	{
		if(jsonobject.keys() != null)
		{
			// Each absent key falls back to zero or null, so a reused instance is overwritten by
			// the next parse, except the trip id and extra object, which are left as they were.
			mAmout = jsonobject.has("amount") ? jsonobject.optDouble("amount") : 0;
			mDate = jsonobject.has("date") ? jsonobject.optLong("date") : 0;
			mAuthcode = jsonobject.has("authcode") ? jsonobject.optString("authcode") : null;
			mLastFour = jsonobject.has("last_four") ? jsonobject.optString("last_four") : null;
			mSchema = jsonobject.has("scheme") ? jsonobject.optString("scheme") : null;
			mRef = jsonobject.has("ref") ? jsonobject.optString("ref") : null;
			mAccountId = jsonobject.has("account_id") ? jsonobject.optInt("account_id") : 0;
			// A missing status key gives TransactionStatus.NONE, so isSuccesfull and isAuthorized
			// both return false.
			mStatus = jsonobject.has("transaction_status") ? TransactionStatus.fromValue(jsonobject.optString("transaction_status")) : TransactionStatus.NONE;
			// Replaced even when the JSON has no data key, so data from an earlier parse or from
			// setData does not survive.
			mData = new TransactionData();
			if(jsonobject.has("data"))
				mData.fromJSONObject(jsonobject.getJSONObject("data"));
			// Only "1" or "true" in any case count as refunded; for example "TRUE" gives true, and
			// "yes" or "0" give false.
			mRefunded = jsonobject.has("refunded") ? jsonobject.optString("refunded").equals("1") || jsonobject.optString("refunded").compareToIgnoreCase("true") == 0 : false;
		}
	}	

	public double getAmout()
	{
		return mAmout;
	}

	public long getDate()
	{
		return mDate;
	}

	public String getAuthcode()
	{
		return mAuthcode;
	}

	public String getLastFour()
	{
		return mLastFour;
	}    

	public String getSchema()
	{
		return mSchema;
	}

	public String getRef()
	{
		return mRef;
	}

	public int getAccountId()
	{
		return mAccountId;
	}
	
	public JSONObject toJSON() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		// Numbers are written as strings, for example 12.5 becomes "12.5"; zero or negative
		// amounts and dates are left out rather than sent as 0.
		if(mAmout > 0)
			jsonObject.put("amount", Double.toString(mAmout));
		// Data is sent whenever the object exists, even when all its amounts are zero.
		if(mData != null)
			jsonObject.put("data", mData.toJSON());
		if(mDate > 0)
			jsonObject.put("date", Long.toString(mDate));
		if(mAuthcode != null && mAuthcode.length() > 0)
			jsonObject.put("authcode", mAuthcode);
		if(mLastFour != null && mLastFour.length() > 0)
			jsonObject.put("last_four", mLastFour);
		if(mSchema != null && mSchema.length() > 0)
			jsonObject.put("scheme", mSchema);
		if(mRef != null && mRef.length() > 0)
			jsonObject.put("ref", mRef);
		if(mAccountId > 0)
			jsonObject.put("account_id", Integer.toString(mAccountId));
		if(mTripId != null && mTripId.length() > 0)
			jsonObject.put("trip_id", mTripId);
		if(mExtra != null && mExtra.length() > 0)
			jsonObject.put("extra", mExtra);
		return jsonObject;		
	}
	public String getTripId() {
		return mTripId;
	}
	public void setTripId(String mTripId) {
		this.mTripId = mTripId;
	}
	public JSONObject getExtra() {
		return mExtra;
	}
	public void setExtra(JSONObject mExtra) {
		this.mExtra = mExtra;
	}

	public void setSchema(String schema)
	{
		mSchema = schema;
	}

	public void setAmount(double amout)
	{
		mAmout = amout;
	}

	public TransactionData getData() 
	{
		return mData;
	}

	public void setData(TransactionData data) 
	{
		this.mData = data;
	}

	public TransactionStatus getStatus() 
	{
		return mStatus;
	}

	public void setRef(String ref)
	{
		mRef = ref;
	}

	public void setAccountId(int accountId) 
	{
		mAccountId = accountId;
	}

	public void setAuthcode(String mAuthcode) {
		this.mAuthcode = mAuthcode;
	}

	public void setLastFour(String mLastFour) {
		this.mLastFour = mLastFour;
	}


	public boolean getRefunded()
	{
		return mRefunded;
	}

	/**
	 * A refunded transaction counts as neither successful nor authorized, whatever its status.
	 */
	public boolean isSuccesfull()
	{
		return getStatus() == TransactionStatus.SUCCESSFUL && !getRefunded();
	}

	public boolean isAuthorized()
	{
		return getStatus() == TransactionStatus.AUTHORIZED && !getRefunded();
	}


}
