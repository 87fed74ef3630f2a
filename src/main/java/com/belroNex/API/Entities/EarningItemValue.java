/*
 * Holds one earnings figure and its job count, read from the "value" and "jobs" keys, with 0 for
 * either when missing.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class EarningItemValue extends Entity {

	private double mValue;	
	private int mJobs;
	
	public EarningItemValue() {
	}
	
	public EarningItemValue(float value, int jobs) {
		mValue = value;
		mJobs = jobs;
	}	
	
	public void fromJSONObject(JSONObject item) throws JSONException  {
		super.fromJSONObject(item);
		if (item.keys() != null) {
			// The has check keeps a missing value at 0, since optDouble alone would give NaN.
			mValue = item.has("value") ? item.optDouble("value") : 0;
			mJobs = item.has("jobs") ? item.optInt("jobs") : 0;
		}
	}

	public double getValue() {
		return mValue;
	}

	public int getJobs() {
		return mJobs;
	}

}
