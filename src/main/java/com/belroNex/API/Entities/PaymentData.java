package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

/** Class representing payment data API entity. **/
public class PaymentData extends Entity {

    public PaymentData() {}

    /**
     * Initializes object using provided label and value.
     *      @param label Label name.
     *      @param value Value.
     */
    public PaymentData(String label, String value)
    {
        // Builds a label and value pair locally, without parsing JSON.
        this.mLabel = label;
        this.mValue = value;
    }

    /** Payment info label. **/
    private String mLabel;
    /** Payment info value. **/
    private String mValue;

    /**
     * A missing label or value key leaves that field null. Other values become text through
     * optString.
     */
    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        super.fromJSONObject(json);
        if (json.keys() != null) {
            this.mLabel = json.has("label") ? json.optString("label") : null;

            this.mValue = json.has("value") ? json.optString("value") : null;
        }
    }
    @Override
    protected void clearObject() {
        super.clearObject();
        mLabel = null;
        mValue = null;
    }

    /**
     * Payment info label.
     *      @return Payment info label.
     */
    public String getLabel() {
        return this.mLabel;
    }
    /**
     * Payment info value.
     *      @return Payment info value.
     */

    public String getValue() {
        return this.mValue;
    }
}
