/*
 * Holds one past booking as parsed from a JSON payload: payment, site and vehicle sub-objects,
 * addresses, driver instructions, odometer readings and dates. fromJSONObject builds each nested
 * entity only when its key is present and gives every scalar field a default when its key is
 * missing. clearObject resets all fields to their empty values, and the getters return the stored
 * values without change.
 */
package com.belroNex.API.Entities;

import com.belroNex.API.PaymentType;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingArchive extends Entity {

    private Payment mPayment;
    private String mNumber;
    private String mAccountType;
    /**
     * Unlike Booking, the dates and odometer values are held as int, read with optInt.
     */
    private int mPickupDate;
    private int mBookedDate;
    private int mCloseDate;
    private String mAddress;
    private String mDestination;
    private String mDriverInstructions;
    private Site mSite;
    private Vehicle mVehicle;
    private int mStartOdometerMeters;
    private int mEndOdometerMeters;
    private String mReferrerName;

    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        super.fromJSONObject(json);
        // Nested payment, site and vehicle are assigned only when their key is present; otherwise
        // they keep their previous value.
        if (json.keys() != null) {
            if (json.has("payment")) {
                mPayment = new Payment();
                mPayment.fromJSONObject(json.getJSONObject("payment"));
            }
            // The number is null when "perma_id" is absent, whereas Booking uses an empty string.
            mNumber = json.has("perma_id") ? json.optString("perma_id") : null;
            // A missing account type falls back to the cash payment type's value rather than null,
            // although clearObject resets it to null.
            mAccountType = json.has("account_type") ? json.optString("account_type") : PaymentType.CASH.getValue();
            mPickupDate = json.has("pickup_date") ? json.optInt("pickup_date") : 0;
            mBookedDate = json.has("booked_date") ? json.optInt("booked_date") : 0;
            mCloseDate = json.has("close_date") ? json.optInt("close_date") : 0;
            mAddress = json.has("address") ? json.optString("address") : null;
            mDestination = json.has("destination") ? json.optString("destination") : null;
            mDriverInstructions = json.has("driver_instructions") ? json.optString("driver_instructions") : null;
            if (json.has("site")) {
                mSite = new Site();
                mSite.fromJSONObject(json.getJSONObject("site"));
            }
            if (json.has("vehicle")) {
                mVehicle = new Vehicle();
                mVehicle.fromJSONObject(json.getJSONObject("vehicle"));
            }
            // Odometer readings are whole metres and default to 0 when absent.
            mStartOdometerMeters = json.has("start_odometer_metres") ? json.optInt("start_odometer_metres") : 0;
            mEndOdometerMeters = json.has("end_odometer_metres") ? json.optInt("end_odometer_metres") : 0;
            mReferrerName = json.has("referrer_name") ? json.optString("referrer_name") : null;
        }
    }

    @Override
    protected void clearObject() {
        super.clearObject();
        mPayment = null;
        mNumber = null;
        mAccountType = null;
        mPickupDate = 0;
        mBookedDate = 0;
        mCloseDate = 0;
        mAddress = null;
        mDestination = null;
        mDriverInstructions = null;
        mSite = null;
        mVehicle = null;
        mStartOdometerMeters = 0;
        mEndOdometerMeters = 0;
        mReferrerName = null;
    }

    public Payment getPayment() {
        return mPayment;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getAccountType() {
        return mAccountType;
    }

    public int getPickupDate() {
        return mPickupDate;
    }

    public int getBookedDate() {
        return mBookedDate;
    }

    public int getCloseDate() {
        return mCloseDate;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getDestination() {
        return mDestination;
    }

    public String getDriverInstructions() {
        return mDriverInstructions;
    }

    public Site getSite() {
        return mSite;
    }

    public Vehicle getVehicle() {
        return mVehicle;
    }

    public int getStartOdometerMeters() {
        return mStartOdometerMeters;
    }

    public int getEndOdometerMeters() {
        return mEndOdometerMeters;
    }

    public String getReferrerName() {
        return mReferrerName;
    }
}
