/*
 * Holds one distance band of a tariff: raw per-metre rates and distances from JSON, plus copies
 * converted to the configured distance unit. fromJSONObject computes the converted fields once
 * using ClientConfig, so they reflect the unit setting at load time and are not recalculated if
 * that setting changes later. Tariff sorts bands by getDistanceFromUnit and reads minimums,
 * extras, and per-unit and per-time rates from them.
 */
package com.belroNex.API.Entities;

import com.belroNex.Util.mMath;

import org.json.JSONException;
import org.json.JSONObject;

public class TariffMileageBand extends Entity
{
	private int mDistanceFrom;
	private int mDistanceTo;

	private double mCostPerMeter;
	private double mPricePerMeter;

	private double mMinCost;
	private double mMinPrice;

	private double mExtraCost;
	private double mExtraPrice;
	
	private double mCommissionPerMeter;
	private double mExtraCommission;

	private int mMaxTime;
	private double mCostPerTime;
	private double mPricePerTime;

	private double mMaxPrice;

	/**
	 * Derived at load time from mDistanceFrom; this is the key Tariff sorts its bands by.
	 */
	private double mDistanceFromUnit;
	private double mDistanceToUnit;
	private double mCostPerUnit;
	private double mPricePerUnit;
	private double mCommissionPerUnit;

	@Override
	public void fromJSONObject(final JSONObject object) throws JSONException
	{
		super.fromJSONObject(object);
		if (object.keys() != null)
		{
			// Distances are read with optInt, so they are whole numbers before
			// ClientConfig.getDistanceUnit converts them and mMath.round with 3 is applied to the
			// result.
			mDistanceFrom = object.has("distance_from") ? object.optInt("distance_from") : 0;
			mDistanceFromUnit = mMath.round(ClientConfig.getInstance().getDistanceUnit(mDistanceFrom), 3);
			mDistanceTo = object.has("distance_to") ? object.optInt("distance_to") : 0;
			mDistanceToUnit = mMath.round(ClientConfig.getInstance().getDistanceUnit(mDistanceTo), 3);
			
			// This is the metre count ClientConfig returns for one distance unit. Each per-metre
			// rate times this gives a per-unit rate; for example, 1000 and 0.0015 give 1.5 after
			// mMath.round with 2.
			double unit = ClientConfig.getInstance().getDistanceMeters(1.0);

			mCostPerMeter = object.has("cost_rate_per_metre") ? object.optDouble("cost_rate_per_metre") : 0;
			mCostPerUnit = mMath.round(mCostPerMeter * unit, 2);
			mPricePerMeter = object.has("price_rate_per_metre") ? object.optDouble("price_rate_per_metre") : 0;
			mPricePerUnit = mMath.round(mPricePerMeter * unit, 2);
			mMinCost = object.has("minimum_cost") ? object.optDouble("minimum_cost") : 0;
			mMinPrice = object.has("minimum_price") ? object.optDouble("minimum_price") : 0;
			mExtraCost = object.has("extra_cost") ? object.optDouble("extra_cost") : 0;
			mExtraPrice = object.has("extra_price") ? object.optDouble("extra_price") : 0;
			// Commission goes through the same per-metre to per-unit conversion, while the flat
			// extra commission and the time fields are kept as read.
			mCommissionPerMeter = object.has("commission_rate_per_metre") ? object.optDouble("commission_rate_per_metre") : 0;
			mCommissionPerUnit = mMath.round(mCommissionPerMeter * unit, 2);			
			mExtraCommission = object.has("extra_commission") ? object.optDouble("extra_commission") : 0;
			mMaxTime = object.has("max_time") ? object.optInt("max_time") : 0;
			mMaxPrice = object.has("max_price") ? object.optDouble("max_price") : 0;
			mCostPerTime = object.has("cost_rate_per_time") ? object.optDouble("cost_rate_per_time") : 0;
			mPricePerTime = object.has("price_rate_per_time") ? object.optDouble("price_rate_per_time") : 0;
		}
	}

	/**
	 * Zeroes both the raw and the converted fields, so a cleared band has no leftover unit values.
	 */
	@Override
	protected void clearObject()
	{
		super.clearObject();

		mDistanceFrom = 0;
		mDistanceTo = 0;
		mCostPerMeter = 0;
		mPricePerMeter = 0;
		mMinCost = 0;
		mMinPrice = 0;
		mExtraCost = 0;
		mExtraPrice = 0;
		mCommissionPerMeter = 0;
		mExtraCommission = 0;
		mMaxTime = 0;
		mCostPerTime = 0;
		mPricePerTime = 0;
		mMaxPrice = 0;
		mDistanceFromUnit = 0;
		mDistanceToUnit = 0;
		mCostPerUnit = 0;
		mPricePerUnit = 0;
		mCommissionPerUnit = 0;
	}

	public int getDistanceFrom()
	{
		return mDistanceFrom;
	}

	public int getDistanceTo()
	{
		return mDistanceTo;
	}

	public double getCostPerMeter()
	{
		return mCostPerMeter;
	}

	public double getPricePerMeter()
	{
		return mPricePerMeter;
	}

	public double getMinCost()
	{
		return mMinCost;
	}

	public double getMinPrice()
	{
		return mMinPrice;
	}

	public double getExtraCost()
	{
		return mExtraCost;
	}

	public double getExtraPrice()
	{
		return mExtraPrice;
	}

	public double getCommissionPerMeter()
	{
		return mCommissionPerMeter;
	}

	public double getExtraCommission()
	{
		return mExtraCommission;
	}

	public int getMaxTime()
	{
		return mMaxTime;
	}

	public double getCostPerTime()
	{
		return mCostPerTime;
	}

	public double getPricePerTime()
	{
		return mPricePerTime;
	}

	public double getMaxPrice()
	{
		return mMaxPrice;
	}

	public double getDistanceFromUnit()
	{
		return mDistanceFromUnit;
	}

	public double getDistanceToUnit()
	{
		return mDistanceToUnit;
	}

	public double getCostPerUnit()
	{
		return mCostPerUnit;
	}

	public double getPricePerUnit()
	{
		return mPricePerUnit;
	}
	
	public double getCommissionPerUnit()
	{
		return mCommissionPerUnit;
	}
}
