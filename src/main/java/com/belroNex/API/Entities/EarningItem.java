/*
 * Parses one labelled earnings row holding accepted and rejected totals, each an EarningItemValue.
 * The two-argument fromJSONObject sets a label first and then parses, so the JSON "label" still
 * wins when present.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class EarningItem extends Entity {

	private String mLabel;
	private EarningItemValue mAccepted;
	private EarningItemValue mRejected;
	
	public EarningItem() {
	}
	
	public EarningItem(String label, EarningItemValue accepted, EarningItemValue rejected) {
		mLabel = label;
		mAccepted = accepted;
		mRejected = rejected;
	}
	
	public void fromJSONObject(String label, JSONObject item) throws JSONException  {
		mLabel = label;
		fromJSONObject(item);
	}
	
	public void fromJSONObject(JSONObject item) throws JSONException  {
		super.fromJSONObject(item);		
		if (item.keys() != null ) {
			// keeps a label set beforehand when the JSON has none
			if (item.has("label"))
				mLabel = item.optString("label");
			
			JSONObject jsonAccepted = null;
			JSONObject jsonRejected = null;
			
			// Both values are created even when their key is missing, so after a parse getAccepted
			// and getRejected are non-null; a missing side reads as value 0 with 0 jobs.
			mAccepted = new EarningItemValue();
			if (item.has("accepted"))
				jsonAccepted = item.getJSONObject("accepted");
			if (jsonAccepted != null)
				mAccepted.fromJSONObject(jsonAccepted);

			mRejected = new EarningItemValue();
			if (item.has("rejected"))
				jsonRejected = item.getJSONObject("rejected");
			if (jsonRejected != null)
				mRejected.fromJSONObject(jsonRejected);
		}	
	}	

	public String getLabel() {
		return mLabel;
	}

	public EarningItemValue getAccepted() {
		return mAccepted;
	}

	public EarningItemValue getRejected() {
		return mRejected;
	}

}
