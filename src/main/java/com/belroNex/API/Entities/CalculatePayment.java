/*
 * Holds a payment calculation: a price total, a cost total and a list of PaymentData entries,
 * either parsed from JSON or passed to the constructor. Totals default to 0 when missing. Each
 * object in "payment_data" becomes one PaymentData at the same position, and the totals are read
 * alongside the list without being recomputed from it.
 */
package com.belroNex.API.Entities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalculatePayment extends Entity
{
    
    private double mPriceTotal;
    
    private double mCostTotal;
    
    private PaymentData[] mData;
    
    public CalculatePayment()
    {
        
    }
    
    /**
     * Stores the given array as is, so later changes the caller makes to it show through getData.
     */
    public CalculatePayment(double priceTotal, double costTotal, PaymentData[] data)
    {
        super();
        mPriceTotal = priceTotal;
        mCostTotal = costTotal;
        mData = data;
    }
    
    @Override
    public void fromJSONObject(JSONObject object) throws JSONException
    {
        super.fromJSONObject(object);
        if (object.keys() != null)
        {
            mPriceTotal = object.has("price_total") ? object.optDouble("price_total") : 0;
            mCostTotal = object.has("cost_total") ? object.optDouble("cost_total") : 0;
            JSONArray data = null;
            if (object.has("payment_data"))
            {
                // getJSONArray throws if "payment_data" is not an array; when the key is absent,
                // mData keeps whatever it held before.
                data = object.getJSONArray("payment_data");
            }
            if (data != null)
            {
                mData = new PaymentData[data.length()];
                for (int n = 0; n < data.length(); n++)
                {
                    PaymentData p = new PaymentData();
                    p.fromJSONObject(data.getJSONObject(n));
                    mData[n] = p;
                }
            }
        }
    }
    
    @Override
    protected void clearObject()
    {
        super.clearObject();
        mCostTotal = 0;
        mPriceTotal = 0;
        mData = null;
    }
    
    public PaymentData[] getData()
    {
        return mData;
    }
    
    public double getPriceTotal()
    {
        return mPriceTotal;
    }
    
    public double getCostTotal()
    {
        return mCostTotal;
    }
}
