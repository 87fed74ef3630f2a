/*
 * Holds one named flat charge of a tariff, read from "title", "cost" and "price";
 * Tariff.getStartPrice adds each extra's price to the start price.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class TariffExtra extends Entity
{
	private String mName;
	
	private double mCost;
	private double mPrice;
	
	@Override
	public void fromJSONObject(final JSONObject object) throws JSONException
	{
		super.fromJSONObject(object);
		if(object.keys() != null)
		{
			mName = object.has("title") ? object.optString("title") : null;
			mCost = object.has("cost") ? object.optDouble("cost") : 0;
			mPrice = object.has("price") ? object.optDouble("price") : 0;
		}
	}

	@Override
	protected void clearObject()
	{
		super.clearObject();
		
		// Resets to the same null and zero values a load uses for missing keys.
		mName = null;
		mCost = 0;
		mPrice = 0;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public double getCost()
	{
		return mCost;
	}

	public double getPrice()
	{
		return mPrice;
	}
}
