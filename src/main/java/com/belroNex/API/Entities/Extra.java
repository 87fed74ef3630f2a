package com.belroNex.API.Entities;

import com.belroNex.API.Entities.enums.SharedType;

import org.json.JSONException;
import org.json.JSONObject;

/** Class representing extra (meaning prices and cost endpoints) API entity. **/
public class Extra extends Entity{

    /** Experimental. Extra name. **/
    private String mName;
    /** Per least measurement unit value. **/
    private double mValue;
    /** Maximal extra time. **/
    private int mTimes;
    /** Default extra time. **/
    private int mDefaultTimes;
    /** Default extra. **/
    private double mDefault;
    /** Maximal extra. **/
    private double mMax;
    /** Experimental. True if extra editable, false if not. **/
    private boolean mEditable;
    /** Experimental. Value sharing between plots. **/
    private SharedType mSharedType;
    /**
     * Reads one extra. A missing value, times or default_times key gives 0, so both derived
     * amounts are then 0 too.
     */
    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        super.fromJSONObject(json);
        if (json.keys() != null) {
            this.mName = json.has("name") ? json.optString("name") : null;

            this.mValue = json.has("value") ? json.optDouble("value") : 0.00;

            this.mTimes = json.has("times") ? json.optInt("times") : 0;

            this.mDefaultTimes = json.has("default_times") ? json.optInt("default_times") : 0;

            // This runs after value and times are both read, so the order matters. Example: times
            // 3 and value 2.50 give a maximum of 7.50.
            mMax = mTimes * mValue;
            // The default follows the same rule. Example: default_times 1 and value 2.50 give
            // 2.50.
            mDefault = mDefaultTimes * mValue;

            // Editable only for "1" or "true" in any case. "0", "yes", any other text or a missing
            // key give false.
            this.mEditable = json.has("editable") && (json.optString("editable").equals("1") || json.optString("editable").compareToIgnoreCase("true") == 0) ? true : false;

            // A missing shared_type means SplitPerSegments, the same value clearObject sets.
            this.mSharedType = json.has("shared_type") ? SharedType.getFromOrdinal(json.optInt("shared_type")) : SharedType.SplitPerSegments;
        }
    }
    @Override
    protected void clearObject() {
        super.clearObject();
        mName = null;
        mValue = 0.00;
        mTimes = 0;
        mDefaultTimes = 0;

        mEditable = false;
        mSharedType = SharedType.SplitPerSegments;
    }

    /**
     * Experimental. Extra name.
     *      @return Extra name.
     */
    public String getName() { return this.mName; }

    /**
     * Per least measurement unit value.
     *      @return Per least measurement unit value.
     */
    public double getValue() { return this.mValue; }

    /**
     * Maximal extra time.
     *      @return Maximal extra time.
     */
    public double getTimes() { return this.mTimes; }

    /**
     * Default extra time.
     *      @return Default extra time.
     */
    public double getDefaultTimes() { return this.mDefaultTimes; }
    /**
     * Default extra.
     *      @return Default extra.
     */

    public double getDefault() { return this.mDefault; }
    /**
     * Maximal extra.
     *      @return Maximal extra.
     */
    public double getMax() { return this.mMax; }
    /**
     * Experimental. True if extra editable, false if not.
     *      @return True if extra editable, false if not.
     */
    public boolean getEditable()             { return this.mEditable; }

    /**
     * Experimental. Value sharing between plots.
     *      @return Value sharing between plots.
     */
    public SharedType getSharedType() { return this.mSharedType; }
}
