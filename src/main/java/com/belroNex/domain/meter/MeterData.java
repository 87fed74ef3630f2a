/*
 * A plain holder for a meter's money amounts, wait times and mileage. Money is kept as double, and
 * each money field has a Cents getter that passes it through mMath.toInt. toJSON builds a JSON
 * string from the integer forms, writing only positive values and always as strings. It returns
 * null if building the object throws.
 */
package com.belroNex.domain.meter;

import com.belroNex.Util.mMath;

import org.json.JSONObject;

public class MeterData {
    /**
     * Money fields; toJSON writes their mMath.toInt forms, never the raw doubles.
     */
    private double Price ;
    private double Cost;
    private double Commission;
    private double Extras;
    private double Toll;
    private double Tip;
    private double Surcharge;
    /**
     * Waiting, ArrivedWaitTime, PobWaitTime, Mileage and ChargedMileage are already integers, and
     * toJSON writes them unconverted.
     */
    private int Waiting;
    private int ArrivedWaitTime;
    private int PobWaitTime;
    private double WaitingPrice;
    private double WaitingCost;
    private int Mileage;
    private int ChargedMileage;

    public double getPrice()                 { return Price; }
    public int getPriceCents()               { return mMath.toInt(Price); }
    public void setPrice(double value)       { this.Price = value; }

    public double getCost()                  { return Cost; }
    public int getCostCents()                { return mMath.toInt(Cost); }
    public void setCost(double value)        { this.Cost = value; }

    public double getCommission()            { return Commission; }
    public int getCommissionCents()          { return mMath.toInt(Commission); }
    public void setCommission(double value)  { this.Commission = value; }

    public double getExtras()                { return Extras; }
    public int getExtrasCents()              { return mMath.toInt(Extras); }
    public void setExtras(double value)      { this.Extras = value; }

    public double getToll()                  { return Toll; }
    public int getTollCents()                { return mMath.toInt(Toll); }
    /**
     * Takes an int, widened to double, unlike the other money setters.
     */
    public void setToll(int value)           { this.Toll = value; }

    public double getTip()                   { return Tip; }
    public int getTipCents()                 { return mMath.toInt(Tip); }
    public void setTip(double value)         { this.Tip = value; }

    public double getSurcharge()             { return Surcharge; }
    public int getSurchargeCents()           { return mMath.toInt(Surcharge); }
    public void setSurcharge(double value)   { this.Surcharge = value; }

    public int getWaiting()                  { return Waiting; }
    public void setWaiting(int value)        { this.Waiting = value; }

    public int getArrivedWaitTime()          { return ArrivedWaitTime; }
    public void setArrivedWaitTime(int value){ this.ArrivedWaitTime = value; }

    public int getPobWaitTime()              { return PobWaitTime; }
    public void setPobWaitTime(int value)    { this.PobWaitTime = value; }

    public double getWaitingPrice()          { return WaitingPrice; }
    public int getWaitingPriceCents()        { return mMath.toInt(WaitingPrice); }
    public void setWaitingPrice(double value){ this.WaitingPrice = value; }

    public double getWaitingCost     ()      { return WaitingCost; }
    public int getWaitingCostCents   ()      { return mMath.toInt(WaitingCost); }
    public void setWaitingCost       (double value) { this.WaitingCost = value; }

    public int getMileage()                  { return Mileage; }
    public void setMileage(int value)        { this.Mileage = value; }

    public int getChargedMileage()           { return this.ChargedMileage; }
    public void setChargedMileage(int value) { this.ChargedMileage = value; }

    /**
     * Keys differ from field names in places: Price is written under "meter", and multi-word
     * fields become snake_case keys such as "arrived_wait_time".
     */
    public String toJSON () {
        try {
            JSONObject job = new JSONObject ();

            // A value of zero or below is left out, so readers must treat a missing key as zero.
            // For example, Mileage 0 gives no "mileage" key, while Mileage 3 gives "mileage":"3",
            // a string rather than a number.
            if (getPriceCents() > 0) job.put ("meter", String.valueOf(getPriceCents()));
            if (getCostCents() > 0)  job.put ("cost", String.valueOf (getCostCents ()));
            if (getCommissionCents() > 0)  job.put ("commission", String.valueOf (getCommissionCents ()));

            if (getExtrasCents() > 0) job.put ("extras", String.valueOf (getExtrasCents ()));
            if (getTollCents() > 0) job.put ("toll", String.valueOf (getTollCents ()));
            if (getTipCents() > 0) job.put ("tip", String.valueOf (getTipCents ()));
            if (getSurchargeCents() > 0) job.put ("surcharge", String.valueOf (getSurchargeCents ()));

            if (Waiting > 0) job.put ("waiting", String.valueOf (Waiting));
            if (ArrivedWaitTime > 0) job.put ("arrived_wait_time", String.valueOf (ArrivedWaitTime));
            if (PobWaitTime > 0) job.put ("pob_wait_time", String.valueOf (PobWaitTime));
            // Waiting price and cost pass through the same mMath.toInt conversion as the other
            // money fields before the positive check.
            if (getWaitingPriceCents() > 0) job.put ("waiting_price", String.valueOf (getWaitingPriceCents ()));
            if (getWaitingCostCents() > 0) job.put ("waiting_cost", String.valueOf (getWaitingCostCents ()));

            if (Mileage > 0) job.put ("mileage", String.valueOf (Mileage));
            if (ChargedMileage > 0) job.put ("charged_mileage", String.valueOf (ChargedMileage));

            return job.toString ();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
