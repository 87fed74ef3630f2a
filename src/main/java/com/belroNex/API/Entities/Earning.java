/*
 * Parses an earnings summary: hours worked, an interval string and a list of EarningItem rows
 * built one by one from the "items" array. The secondary constructor builds the same object
 * directly from values and leaves the interval null.
 */
package com.belroNex.API.Entities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Earning extends Entity {

	private double mHours;	
	private EarningItem[] mItems;
	private String mInterval;
	
	public Earning() {
	}
	
	public Earning(float hours, EarningItem[] items) {
		mHours = hours;
		mItems = items;
	}	
	
	public void fromJSONObject(JSONObject item) throws JSONException  {
		super.fromJSONObject(item);
		if (item.keys() != null) {
			mHours = item.has("hours") ? item.optDouble("hours") : 0 ;
			mInterval =  item.has("interval") ? item.optString("interval") : null ;
			
			JSONArray jsonItems = item.has("items") ? item.getJSONArray("items") : null;
			// Cleared here because Entity.clearObject, which this class does not override, resets
			// only the id; without this, an earlier item list would survive a response that has no
			// "items".
			mItems = null;
			if (jsonItems != null) {
				mItems = new EarningItem[jsonItems.length()];
				for (int i = 0; i < jsonItems.length(); i++) {
					EarningItem earningItem = new EarningItem();
					earningItem.fromJSONObject(jsonItems.getJSONObject(i));
					mItems[i] = earningItem;
				}				
			}
		}
	}	

	public double getHours() {
		return mHours;
	}

	public EarningItem[] getItems() {
		return mItems;
	}

	public String getInterval() {
		return mInterval;
	}

	public void setInterval(String interval) {
		this.mInterval = interval;
	}
}
