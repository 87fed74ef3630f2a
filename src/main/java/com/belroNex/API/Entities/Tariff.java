/*
 * Holds one pricing tariff loaded from a JSON object and works out display figures from it.
 * fromJSONObject reads each scalar setting, using a default when its key is absent. It also builds
 * TariffMileageBand and TariffExtra children from nested arrays and sorts the bands by starting
 * distance, and clearObject puts the same defaults back. getStartPrice, isSingleRate, getTimeRate
 * and getDistanceRate all read the sorted band array, so they only give meaningful results after a
 * load that included "mileagebands". Rounding in getStartPrice goes through the shared
 * ClientConfig instance.
 */
package com.belroNex.API.Entities;

import com.belroNex.API.Entities.enums.DisplayBandingPrice;
import com.belroNex.API.Entities.enums.TariffType;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tariff extends Entity
{
	private String mName;

	private double mMinCost;
	private double mMinPrice;

	private double mMinExtra;
	private double mMaxExtra;

    private double mIncrementExtra;
    
	private double mExtraCost;
	private double mExtraPrice;

	private double mViaCost;
	private double mViaPrice;

	/**
	 * Sorted ascending by getDistanceFromUnit after loading, so index 0 is the band that starts
	 * nearest zero; it stays null if no load ever found "mileagebands".
	 */
	private TariffMileageBand[] mMileageBands;
	private TariffExtra[] mExtras;

	private double mRounding;
	/**
	 * Loaded from "rounding_after_min"; when true, getStartPrice rounds only the amount above the
	 * fixed minimum and adds the minimum back afterwards.
	 */
	private boolean mRoundingAfterMinPrice;
	private boolean mRoundingAfterMinCost;

	private double mZoneMinCost;
	private double mZoneMinPrice;

	private double mMinCommission;

	private double mBookingCharge;
	private double mMinBookingCharge;
	private double mMaxBookingCharge;
	private String mBookingChargeType;

	private double mTimeRounding;
	private double mMileageRounding;

	private int mSpeedLimit;

	private double mCostPerTime;
	private double mPricePerTime;

	private int mTimeAllowance;
	private int mIdleTimeAllowance;

	/**
	 * Chooses whether getStartPrice raises the first band's figure to the tariff and zone
	 * minimums; defaults to DISPLAY_MINIMUM_PRICE.
	 */
	private DisplayBandingPrice mDisplayBandingPrice;

	private TariffType mType;

	private boolean mRoundCost;

	private String mMeterTariff;

    private long mStartTime;

	@Override
	public void fromJSONObject(final JSONObject object) throws JSONException
	{
		super.fromJSONObject(object);
		if(object.keys() != null)
		{
			// Each key is read only when present; a missing key gives null, 0, false or the enum
			// default shown, matching what clearObject sets.
			mName = object.has("ref") ? object.optString("ref") : null;
			// TariffType.valueOf needs the exact constant name, and any other string throws
			// IllegalArgumentException.
			mType = object.has("type") ? TariffType.valueOf(object.optString("type")) : TariffType.DISTANCE;
			mMinCost = object.has("min_cost") ? object.optDouble("min_cost") : 0;
			mMinPrice = object.has("min_price") ? object.optDouble("min_price") : 0;
			mMinExtra = object.has("min_extra") ? object.optDouble("min_extra") : 0;
			mMaxExtra = object.has("max_extra") ? object.optDouble("max_extra") : 0;
			mIncrementExtra = object.has("increment_extra") ? object.optDouble("increment_extra") : 0;
			mExtraCost = object.has("extra_cost") ? object.optDouble("extra_cost") : 0;
			mExtraPrice = object.has("extra_price") ? object.optDouble("extra_price") : 0;
			mViaCost = object.has("via_cost") ? object.optDouble("via_cost") : 0;
			mViaPrice = object.has("via_price") ? object.optDouble("via_price") : 0;
			mZoneMinCost = object.has("zone_min_cost") ? object.optDouble("zone_min_cost") : 0;
			mZoneMinPrice = object.has("zone_min_price") ? object.optDouble("zone_min_price") : 0;
			mRounding = object.has("rounding") ? object.optDouble("rounding") : 0;
			// These flags accept "1" or "true" in any case; any other string, including "0",
			// yields false.
			mRoundingAfterMinPrice = object.has("rounding_after_min") ? object.optString("rounding_after_min").equals("1") || object.optString("rounding_after_min").compareToIgnoreCase("true") == 0 : false;
			mRoundingAfterMinCost = object.has("rounding_after_min_cost") ? object.optString("rounding_after_min_cost").equals("1") || object.optString("rounding_after_min_cost").compareToIgnoreCase("true") == 0 : false;
			mRoundCost = object.has("rounding_cost") ? object.optString("rounding_cost").equals("1") || object.optString("rounding_cost").compareToIgnoreCase("true") == 0 : false;
			
			// When a key is absent, the band and extra arrays are not assigned here and keep
			// whatever they held before.
			JSONArray mileageBands = object.has("mileagebands") ? object.getJSONArray("mileagebands") : null;
			if(mileageBands != null)
			{
				this.mMileageBands = new TariffMileageBand[mileageBands.length()];
				for(int i = 0; i < mileageBands.length(); i++)
				{
					TariffMileageBand band = new TariffMileageBand();
					band.fromJSONObject(mileageBands.getJSONObject(i));
					mMileageBands[i] = band;
				}
				// Sorting by the unit-converted start distance makes index 0 the lowest band,
				// which the rate and start-price methods rely on; bands with equal starts keep
				// their JSON order because Arrays.sort on objects is stable.
				Arrays.sort(mMileageBands, new Comparator<TariffMileageBand>(){
				     public int compare(TariffMileageBand p1, TariffMileageBand p2) {
				    	 return Double.valueOf(p1.getDistanceFromUnit()).compareTo(Double.valueOf(p2.getDistanceFromUnit()));
				     } 
				});
			}
			JSONArray extras = object.has("extras") ? object.getJSONArray("extras") : null;
			if(extras != null)
			{
				this.mExtras = new TariffExtra[extras.length()];
				for(int i = 0; i < extras.length(); i++)
				{
					TariffExtra extra = new TariffExtra();
					extra.fromJSONObject(extras.getJSONObject(i));
					mExtras[i] = extra;
				}
			}
			
			mMinCommission = object.has("min_commission") ? object.optDouble("min_commission") : 0;
			mBookingCharge = object.has("booking_charge") ? object.optDouble("booking_charge") : 0;
			mMinBookingCharge = object.has("min_booking_charge") ? object.optDouble("min_booking_charge") : 0;
			mMaxBookingCharge = object.has("max_booking_charge") ? object.optDouble("max_booking_charge") : 0;
			mBookingChargeType = object.has("booking_charge_type") ? object.optString("booking_charge_type") : null;
			
			mSpeedLimit = object.has("speed_limit") ? object.optInt("speed_limit") : 0;
			
			mTimeRounding = object.has("time_rounding") ? object.optDouble("time_rounding") : 0;
			mMileageRounding = object.has("mileage_rounding") ? object.optDouble("mileage_rounding") : 0;
				
			mCostPerTime = object.has("cost_rate_per_time") ? object.optDouble("cost_rate_per_time") : 0;
			mPricePerTime = object.has("price_rate_per_time") ? object.optDouble("price_rate_per_time") : 0;
				
			mTimeAllowance = object.has("time_allowance") ? object.optInt("time_allowance") : 0;
			mIdleTimeAllowance = object.has("idle_time_allowance") ? object.optInt("idle_time_allowance") : 0;
			
			// The integer under "meter_start_price" is mapped through
			// DisplayBandingPrice.getFromOrdinal.
			mDisplayBandingPrice = object.has("meter_start_price") ? DisplayBandingPrice.getFromOrdinal(object.optInt("meter_start_price")) : DisplayBandingPrice.DISPLAY_MINIMUM_PRICE;
			mMeterTariff = object.has("meter_tariff") ? object.optString("meter_tariff") : null;

			mStartTime = object.has("start_time") ? object.optLong("start_time") : 0;
		}
	}

	/**
	 * Restores the same defaults fromJSONObject uses for missing keys, including DISTANCE and
	 * DISPLAY_MINIMUM_PRICE.
	 */
	@Override
	protected void clearObject()
	{
		super.clearObject();

		mName = null;
		mMinCost = 0;
		mMinPrice = 0;
		mMinExtra = 0;
		mMaxExtra = 0;
		mIncrementExtra = 0;
		mExtraCost = 0;
		mExtraPrice = 0;
		mViaCost = 0;
		mViaPrice = 0;
		mMileageBands = null;
		mExtras = null;
		mRounding = 0;
		mRoundingAfterMinPrice = false;
		mRoundingAfterMinCost = false;
		mZoneMinCost = 0;
		mZoneMinPrice = 0;
		mMinCommission = 0;
		mBookingCharge = 0;
		mMinBookingCharge = 0;
		mMaxBookingCharge = 0;
		mBookingChargeType = null;
		mSpeedLimit = 0;
		mTimeRounding = 0;
		mMileageRounding = 0;
		mCostPerTime = 0;
		mPricePerTime = 0;
		mTimeAllowance = 0;
		mIdleTimeAllowance = 0;
		mDisplayBandingPrice = DisplayBandingPrice.DISPLAY_MINIMUM_PRICE;
		mType = TariffType.DISTANCE;
		mRoundCost = false;
		mMeterTariff = null;
        mStartTime = 0;
	}

	public String getName()
	{
		return mName;
	}

	public double getMinCost()
	{
		return mMinCost;
	}

	public double getMinPrice()
	{
		return mMinPrice;
	}

	public double getMinExtra()
	{
		return mMinExtra;
	}

	public double getMaxExtra()
	{
		return mMaxExtra;
	}

    public double getExtraIncrement()
    {
    	return mIncrementExtra;
    }

	public double getExtraCost()
	{
		return mExtraCost;
	}

	public double getExtraPrice()
	{
		return mExtraPrice;
	}

	public double getViaCost()
	{
		return mViaCost;
	}

	public double getViaPrice()
	{
		return mViaPrice;
	}
	
	public TariffMileageBand[] getMileageBands()
	{
		return mMileageBands;
	}

	public TariffExtra[] getExtras()
	{
		return mExtras;
	}

	public double getRounding()
	{
		return mRounding;
	}

	public boolean getRoundingAfterMinPrice()
	{
		return mRoundingAfterMinPrice;
	}

	public boolean getRoundingAfterMinCost()
	{
		return mRoundingAfterMinCost;
	}

	public double getZoneMinCost()
	{
		return mZoneMinCost;
	}

	public double getZoneMinPrice()
	{
		return mZoneMinPrice;
	}

	public double getMinCommission()
	{
		return mMinCommission;
	}

	public double getBookingCharge()
	{
		return mBookingCharge;
	}

	public double getMinBookingCharge()
	{
		return mMinBookingCharge;
	}

	public double getMaxBookingCharge()
	{
		return mMaxBookingCharge;
	}

	public String getBookingChargeType()
	{
		return mBookingChargeType;
	}

	public double getTimeRounding()
	{
		return mTimeRounding;
	}

	public double getMileageRounding()
	{
		return mMileageRounding;
	}

	public int getSpeedLimit()
	{
		return mSpeedLimit;
	}

	public double getCostPerTime()
	{
		return mCostPerTime;
	}

	public double getPricePerTime()
	{
		return mPricePerTime;
	}

	public int getTimeAllowance()
	{
		return mTimeAllowance;
	}

	public int getIdleTimeAllowance()
	{
		return mIdleTimeAllowance;
	}

	public DisplayBandingPrice getDisplayBandingPrice()
	{
		return mDisplayBandingPrice;
	}

	public TariffType getType()
	{
		return mType;
	}

	public boolean getRoundCost()
	{
		return mRoundCost;
	}

	public String getMeterTariff()
	{
		return mMeterTariff;
	}

	/**
	 * Computes the fare shown at meter start from the first band, the tariff minimums, flat extras
	 * and rounding, and returns 0.0 when there are no bands. Example with rounding 0: band 0 extra
	 * 2.0 and min 3.0 gives 3.0. A non-hackney tariff under DISPLAY_MINIMUM_PRICE with zone min
	 * 4.0 and tariff min 3.5 raises this to 4.0. An extra price of 0.5 and one extra of 1.0 make
	 * 5.5. With rounding after min, the fixed 3.5 is set aside, leaving 2.0, then added back to
	 * give 5.5.
	 */
	public double getStartPrice()
	{
		if(getMileageBands() == null || getMileageBands().length == 0)
			return 0.0;
		
		TariffMileageBand band = getMileageBands()[0];
		double price = Math.max(band.getExtraPrice(), band.getMinPrice());
		
		if(this.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_MINIMUM_PRICE){
			// Hackney types ignore the zone minimum and use only the tariff minimum.
			if(this.getType() == TariffType.HACKNEY || this.getType() == TariffType.HACKNEYPLUS)
				price = Math.max(price, getMinPrice());
			else
				price = Math.max(this.getZoneMinPrice(), Math.max(price, getMinPrice()));
		}

		if(this.getExtraPrice() > 0)
			price += this.getExtraPrice();

		if(this.getExtras() != null && this.getExtras().length > 0)
			for(TariffExtra extra : this.getExtras())
				price += extra.getPrice();

		// When rounding after the minimum, only the part above the minimum price is rounded
		double minPrice = 0;
		// The fixed part is the larger of the tariff minimum (counted only under
		// DISPLAY_MINIMUM_PRICE) and band 0's minimum. If the price is below it, band 0's minimum
		// alone is tried, and if the price is still below, nothing is set aside.
		if(this.getRoundingAfterMinPrice()){
			double fixedPrice = Math.max(this.getDisplayBandingPrice() == DisplayBandingPrice.DISPLAY_MINIMUM_PRICE ? this.getMinPrice() : 0, this.getMileageBands() != null && this.getMileageBands().length > 0 ? this.getMileageBands()[0].getMinPrice() : 0);
			if(price >= fixedPrice)
			{
				price -= fixedPrice;
				minPrice = fixedPrice;
			}
			else
			{
				fixedPrice = this.getMileageBands() != null && this.getMileageBands().length > 0 ? this.getMileageBands()[0].getMinPrice() : 0;
				if(price >= fixedPrice)
				{
					price -= fixedPrice;
					minPrice = fixedPrice;
				}
			}
		}
		
		if(this.getRounding() > 0){
			// The division, rounding and scaling back are done in float precision, using the
			// rounding step and the configured rounding object.
			price = ClientConfig.getInstance().getRounding().round((float)price / (float)this.getRounding()) * (float)this.getRounding();
		}
		// The set-aside minimum is added back after rounding, so the step never changes it.
		price += minPrice;
		
		return price;
	}

	public boolean isSingleRate()
	{
		// True for one band, or for two bands whose first charges nothing per unit; needs a
		// non-null band array.
		return getMileageBands().length == 1 || (getMileageBands().length == 2 && getMileageBands()[0].getPricePerUnit() == 0);
	}

	/**
	 * A tariff-level time rate wins and is multiplied by 60. Otherwise band 1 is used when there
	 * are two bands and band 0 has no time price, and its rate is scaled by 3600 over the time
	 * rounding: a band price of 0.002 with rounding 60 gives 0.002*3600/60 = 0.12.
	 */
	public double getTimeRate()
	{
		if(getPricePerTime() != 0.0)
			return(getPricePerTime() * 60);
		
		if(getMileageBands().length == 0)
			return(0.0d);
		
		int band = getMileageBands().length == 2 && getMileageBands()[0].getPricePerTime() == 0 ? 1 : 0;
		return(getMileageBands()[band].getPricePerTime() * 60 * 60 / this.getTimeRounding());
	}

	/**
	 * Uses band 1 when there are exactly two bands and band 0 has a zero per-unit price, otherwise
	 * band 0; expects at least one band.
	 */
	public double getDistanceRate()
	{
		int band = getMileageBands().length == 2 && getMileageBands()[0].getPricePerUnit() == 0 ? 1 : 0;
		return(getMileageBands()[band].getPricePerUnit());
	}

	@SuppressWarnings("unused")
	private double getUnit()
	{
		// Returns 1000 metres per kilometre when the configured units are "KM" in any case,
		// otherwise the metres in a statute mile.
		return ClientConfig.getInstance().getDistanceUnits().compareToIgnoreCase("KM") == 0 ? 1000.0d : 1609.344d;
	}
	
    public long getStartTime()
    {
    	return mStartTime;
    }
    
    /**
     * True for HACKNEYPLUS as well as HACKNEY; isHackneyPlus matches only the latter.
     */
    public boolean isHackney()
    {
    	return (getType() == TariffType.HACKNEY || getType() == TariffType.HACKNEYPLUS);
    }
    
    public boolean isHackneyPlus()
    {
    	return (getType() == TariffType.HACKNEYPLUS);
    }
}
