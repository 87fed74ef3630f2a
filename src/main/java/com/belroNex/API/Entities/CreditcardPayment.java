/*
 * Parses a card payment's order id, integer total and comment from JSON; missing keys give null
 * strings and a total of 0.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditcardPayment extends Entity{

	private String mOrder;
	private int mTotal;
	private String mComment;
	
	@Override
	public void fromJSONObject(JSONObject item) throws JSONException {
		super.fromJSONObject(item);
		mOrder = item.has("order_id") ? item.optString("order_id") : null ;
		// The total is read as an int, so a fractional value such as 12.5 is truncated to 12 by
		// optInt.
		mTotal = item.has("total") ? item.optInt("total") : 0 ;
		mComment = item.has("comment") ? item.optString("comment") : null ;
	}
	
	@Override
	protected void clearObject() {
		super.clearObject();
		mOrder = null;
		mTotal = 0;
		mComment = null;
	}	

	public String getOrder() {
		return mOrder;
	}
	
	public int getTotal() {
		return mTotal;
	}
	
	public String getComment() {
		return mComment;
	}

}
