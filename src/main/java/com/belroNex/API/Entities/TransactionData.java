/*
 * Holds the fare breakdown nested inside a transaction. fromJSONObject reads balance, segment,
 * fare parts, passengers and rides, and toJSON writes them back with numbers as strings. Amounts
 * are sent only when positive, while segment and passengers are always sent. The extras details
 * text is never parsed and is sent only when a caller has set it; rides is parsed but never sent.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionData extends Entity
{
	private double mBalance;	
	private double mFare;
	private double mExtras;
	private double mTip;
	private double mToll;
	private double mWaitingFare;
	private double mServiceCharge;
	private double mDiscount;
	private int mSegment;
	private int mPassengers;
	private int mRides;
	private String mExtrasDetails;

	@Override
	public void fromJSONObject(JSONObject jsonobject) throws JSONException
	{
		if(jsonobject.keys() != null)
		{
			// Absent keys reset to zero, so parsing into a reused object clears old amounts; the
			// extras details text is not touched here.
			mBalance = jsonobject.has("balance") ? jsonobject.optDouble("balance") : 0;
			mSegment = jsonobject.has("segment") ? jsonobject.optInt("segment") : 0;
			mFare = jsonobject.has("fare") ? jsonobject.optDouble("fare") : 0;
			mTip = jsonobject.has("tip") ? jsonobject.optDouble("tip") : 0;
			// The toll amount comes from the plural key "tolls", which toJSON also writes.
			mToll = jsonobject.has("tolls") ? jsonobject.optDouble("tolls") : 0;
			mExtras = jsonobject.has("extras") ? jsonobject.optDouble("extras") : 0;
			mWaitingFare = jsonobject.has("waiting_fare") ? jsonobject.optDouble("waiting_fare") : 0;
			mServiceCharge = jsonobject.has("service_charge") ? jsonobject.optDouble("service_charge") : 0;
			mDiscount = jsonobject.has("discount") ? jsonobject.optDouble("discount") : 0;
			mPassengers = jsonobject.has("passengers") ? jsonobject.optInt("passengers") : 0;
			mRides = jsonobject.has("rides") ? jsonobject.optInt("rides") : 0;
		}
	}


	public JSONObject toJSON() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		if(mBalance > 0)
			jsonObject.put("balance", Double.toString(mBalance));		
		// Segment is written even when it is 0, as "0", unlike the amounts below.
		jsonObject.put("segment", Integer.toString(mSegment));
		// Each amount is left out when zero or negative; a positive discount is sent as the
		// positive number it holds, for example 2.5 becomes "2.5".
		if(mFare > 0)
			jsonObject.put("fare", Double.toString(mFare));
		if(mTip > 0)
			jsonObject.put("tip", Double.toString(mTip));
		if(mToll > 0)
			jsonObject.put("tolls", Double.toString(mToll));
		if(mExtras > 0)
			jsonObject.put("extras", Double.toString(mExtras));
		if(mWaitingFare > 0)
			jsonObject.put("waiting_fare", Double.toString(mWaitingFare));
		if(mServiceCharge > 0)
			jsonObject.put("service_charge", Double.toString(mServiceCharge));
		if(mDiscount > 0)
			jsonObject.put("discount", Double.toString(mDiscount));
		// Skipped when null or empty, so an empty string set by a caller is not sent.
		if(mExtrasDetails != null && mExtrasDetails.length() > 0)
			jsonObject.put("extras_details", mExtrasDetails);			
		// A passenger count of 0 is sent as 1, so a fresh object reports "1"; any other value, for
		// example 3, is sent as it is, negatives included.
		jsonObject.put("passengers", Integer.toString(mPassengers == 0 ? 1 : mPassengers));
		return jsonObject;
	}


	public double getBalance() 
	{
		return mBalance;
	}

	public void setBalance(double mBalance) 
	{
		this.mBalance = mBalance;
	}

	public double getFare() {
		return mFare;
	}

	public void setFare(double mFare) {
		this.mFare = mFare;
	}

	public double getTip() {
		return mTip;
	}

	public void setTip(double mTip) {
		this.mTip = mTip;
	}

	public double getToll() {
		return mToll;
	}

	public void setToll(double mToll) {
		this.mToll = mToll;
	}

	public double getExtras() {
		return mExtras;
	}

	public void setExtras(double mExtras) {
		this.mExtras = mExtras;
	}

	public double getWaitingFare() {
		return mWaitingFare;
	}

	public void setWaitingFare(double mWaitingFare) {
		this.mWaitingFare = mWaitingFare;
	}

	public double getServiceCharge() {
		return mServiceCharge;
	}

	public void setServiceCharge(double mServiceCharge) {
		this.mServiceCharge = mServiceCharge;
	}

	public double getDiscount() {
		return mDiscount;
	}

	public void setDiscount(double mDiscount) {
		this.mDiscount = mDiscount;
	}

	public int getSegment() {
		return mSegment;
	}

	public void setSegment(int mSegment) {
		this.mSegment = mSegment;
	}

	public int getPassengers() {
		return mPassengers;
	}

	public void setPassengers(int mPassengers) {
		this.mPassengers = mPassengers;
	}

	public void setExtrasDetails(String mExtrasDetails) {
		this.mExtrasDetails = mExtrasDetails;
	}


	public int getRides() 
	{
		return mRides;
	}

}
