/*
 * Holds per-zone counts of drivers, requests, bookings, vehicles by seat count, and
 * wheelchair-accessible vehicles, filled from a JSON object. fromJSONObject lets the base Entity
 * parse its own part first, then copies each count from its key. clearObject resets every count to
 * zero after the base class clears its own state. The getters only return the stored values.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoneStats extends Entity {
    private int mTotalDrivers;
    private int mWheelchairs;
    private int mRequests;
    private int mCurrentBookings;
    private int mPreviousBookings;
    private int mFreeBookings;

    private int m4Seaters;
    private int m5Seaters;
    private int m6Seaters;
    private int m7Seaters;
    private int m8Seaters;

    /**
     * The base parse runs first, then each count is read. An absent key gives 0, and optInt also
     * returns 0 for a value it cannot read as a number, so a present but non-numeric value gives 0
     * as well.
     */
    @Override
    public void fromJSONObject(JSONObject jsonObject) throws JSONException {
        super.fromJSONObject(jsonObject);

        mTotalDrivers = jsonObject.has("total_drivers") ? jsonObject.optInt("total_drivers") : 0;
        mRequests = jsonObject.has("request_count") ? jsonObject.optInt("request_count") : 0;
        mCurrentBookings = jsonObject.has("active_booking_count") ? jsonObject.optInt("active_booking_count") : 0;
        mPreviousBookings = jsonObject.has("previous_booking_count") ? jsonObject.optInt("previous_booking_count") : 0;
        // The bid_count key feeds the count returned by getFreeBookings.
        mFreeBookings = jsonObject.has("bid_count") ? jsonObject.optInt("bid_count") : 0;

        // Keys seats4 to seats8 fill the matching seat fields, and the wheelchair key fills
        // mWheelchairs.
        m4Seaters = jsonObject.has("seats4") ? jsonObject.optInt("seats4") : 0;
        m5Seaters = jsonObject.has("seats5") ? jsonObject.optInt("seats5") : 0;
        m6Seaters = jsonObject.has("seats6") ? jsonObject.optInt("seats6") : 0;
        m7Seaters = jsonObject.has("seats7") ? jsonObject.optInt("seats7") : 0;
        m8Seaters = jsonObject.has("seats8") ? jsonObject.optInt("seats8") : 0;
        mWheelchairs = jsonObject.has("wheelchair") ? jsonObject.optInt("wheelchair") : 0;
    }

    @Override
    protected void clearObject() {
        // The base state is cleared first, then every count returns to zero, the same value that
        // parsing an object without these keys gives.
        super.clearObject();

        mTotalDrivers = 0;
        mRequests = 0;
        mPreviousBookings = 0;
        mCurrentBookings = 0;
        mFreeBookings = 0;

        m4Seaters = 0;
        m5Seaters = 0;
        m6Seaters = 0;
        m7Seaters = 0;
        m8Seaters = 0;
        mWheelchairs = 0;
    }

    public int getTotalDrivers() {
        return mTotalDrivers;
    }

    public int getRequests() {
        return mRequests;
    }

    public int getCurrentBookings() {
        return mCurrentBookings;
    }

    public int getPreviousBookings() {
        return mPreviousBookings;
    }

    public int getFreeBookings() {
        return mFreeBookings;
    }

    public int get4Seaters() {
        return m4Seaters;
    }

    public int get5Seaters() {
        return m5Seaters;
    }

    public int get6Seaters() {
        return m6Seaters;
    }

    public int get7Seaters() {
        return m7Seaters;
    }

    public int get8Seaters() {
        return m8Seaters;
    }

    public int getWheelchairs() {
        return mWheelchairs;
    }
}
