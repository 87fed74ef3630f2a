package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

/** Class representing offer API entity. **/
public class Offer extends Entity {
    /** Offer response link. **/
    public String mResponse;
    /** Offer distance in units. **/
    public int mDistance;
    /** Offer prompt. True if prompt visible, false if not.  **/
    public boolean mPrompt;
    /** Optional workflow details of the job that could be added to offer sometimes. **/
    public Workflow mWorkflow;
    /** Experimental. Optional booking details. **/
    public Booking mBooking;
    /** Optional request details of the job that could be added to offer sometimes. **/
    public Request mRequest;
    /** Zone associated with offer. **/
    public Zone mZone;
    /** Offer text line 1. **/
    public String mLine1;
    /** Offer text line 2. **/
    public String mLine2;
    /** Offer text line 3. **/
    public String mLine3;
    /** Offer theme name. **/
    private String mTheme;
    /** Offer timeout. **/
    private int mTimeout;
    /**
     * A missing key gives null text, distance 0 and prompt false.
     */
    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        super.fromJSONObject(json);
        if (json.keys() != null) {
            this.mResponse = json.has("response") ? json.optString("response") : null;

            this.mDistance = json.has("distance") ? json.optInt("distance") : 0;

            // Prompt is true only for "1" or "true" in any case.
            this.mPrompt = json.has("prompt") && (json.optString("prompt").equals("1") || json.optString("prompt").compareToIgnoreCase("true") == 0) ? true : false;

            // Each nested object is built only when its key is present; otherwise the previous
            // object stays. getJSONObject throws JSONException if the value is not an object.
            if (json.has("workflow")) {
                mWorkflow = new Workflow();
                mWorkflow.fromJSONObject(json.getJSONObject("workflow"));
            }

            if (json.has("booking")) {
                mBooking = new Booking();
                mBooking.fromJSONObject(json.getJSONObject("booking"));
            }

            if (json.has("request")) {
                mRequest = new Request();
                mRequest.fromJSONObject(json.getJSONObject("request"));
            }

            if (json.has("zone")) {
                mZone = new Zone();
                mZone.fromJSONObject(json.getJSONObject("zone"));
            }
            this.mLine1 = json.has("line1") ? json.optString("line1") : null;

            this.mLine2 = json.has("line2") ? json.optString("line2") : null;

            this.mLine3 = json.has("line3") ? json.optString("line3") : null;

            // A missing timeout keeps the current value rather than resetting it. clearObject sets
            // that value to 90.
            this.mTimeout = json.has("timeout") ? json.optInt("timeout") : mTimeout;

            this.mTheme = json.has("theme") ? json.optString("theme") : null;
        }
    }

    @Override
    protected void clearObject() {
        super.clearObject();
        mResponse = null;
        mDistance = 0;
        mPrompt = false;
        mWorkflow = null;
        mBooking = null;
        mRequest = null;
        mZone = null;
        mLine1 = null;
        mLine2 = null;
        mLine3 = null;
        // Unlike the other numeric fields, timeout resets to 90 rather than 0.
        mTimeout = 90;
        mTheme = null;
    }

    /**
     * Offer response link.
     *      @return Offer response link.
     */
    public String getResponse() {
        return this.mResponse;
    }

    /**
     * Offer distance in units.
     *      @return Offer distance in units.
     */
    public int getDistance() {
        return this.mDistance;
    }

    /**
     * Offer prompt. True if prompt visible, false if not.
     *      @return Offer prompt. True if prompt visible, false if not.
     */
    public boolean getPrompt() {
        return this.mPrompt;
    }

    /**
     * Optional workflow details of the job that could be added to offer sometimes.
     *      @return Optional workflow details of the job that could be added to offer sometimes.
     */
    public Workflow getWorkflow() { return mWorkflow;}

    /**
     * Experimental. Optional booking details.
     *      @return Experimental. Optional booking details.
     */
    public Booking getBooking() { return mBooking; }

    /**
     * Optional request details of the job that could be added to offer sometimes.
     *      @return Optional request details of the job that could be added to offer sometimes.
     */
    public Request getRequest() { return mRequest; }

    /**
     * Zone associated with offer.
     *      @return Zone associated with offer.
     */
    public Zone getZone() {
        return this.mZone;
    }

    /**
     * Offer text line 1.
     *      @return Offer text line 1.
     */
    public String getLine1() {
        return this.mLine1;
    }

    /**
     * Offer text line 2.
     *      @return Offer text line 2.
     */
    public String getLine2() {
        return this.mLine2;
    }

    /**
     * Offer text line 3.
     *      @return Offer text line 3.
     */
    public String getLine3() {
        return this.mLine3;
    }

    /**
     * @param line1 Offer line1.
     */
    public void setLine1(String line1) {
        // Line setters overwrite the parsed text. Parsing again replaces it and sets null when the
        // key is absent.
        this.mLine1 = line1;
    }

    /**
     * @param line2 Offer line2.
     */
    public void setLine2(String line2) {
        this.mLine2 = line2;
    }

    /**
     * @param line3 Offer line3.
     */
    public void setLine3(String line3) {
        this.mLine3 = line3;
    }

    /**
     * Offer timeout.
     *      @return Offer timeout.
     */
    public int getTimeout() {
        return this.mTimeout;
    }

    public String getTheme() {
        return this.mTheme;
    }

    /**
     * Replaces the zone, including one parsed from JSON.
     */
    public void setZone(Zone zone) { this.mZone = zone; }
}
