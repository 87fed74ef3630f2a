/*
 * Holds one booking's pickup address and area, destination, up to three via stops with
 * coordinates, instructions and flags, filled from a JSON object by fromJSONObject and reset by
 * clearObject. When a key is missing, a text field falls back to null, a number to 0 and a flag to
 * false, so a reparse overwrites earlier values. The zone is the exception: it is replaced only
 * when a "zone" key is present. Reason is the only value with a setter. ensureZone reads the zone
 * and approved-address flag that fromJSONObject sets, so it has an effect only after parsing.
 */
package com.belroNex.API.Entities;

import com.belroNex.Driver.belroNexActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingData extends Entity
{
    
    private String                  mUsername;
    
    private String                  mAccountCustomerRef;
    
    private String                  mAddress;
    
    /**
     * Numeric ID paired with mAddress; 0 when "address_id" is missing or optInt cannot read it as
     * a number.
     */
    private int                     mAddressId;
    
    private String                  mArea;
    
    private int                     mAreaId;
    
    private String                  mDestination;
    
    private int                     mDestinationId;
    
    private String                  mDestinationType;
    
    private double                  mDestinationLatitude;
    
    private double                  mDestinationLongitude;
    
    /**
     * The three via stops are fixed slots, each a text value with its own latitude and longitude,
     * read from via1 to via3 and their _lat and _lng keys.
     */
    private String                  mVia1;
    
    private double                  mVia1Latitude;
    
    private double                  mVia1Longitude;
    
    private String                  mVia2;
    
    private double                  mVia2Latitude;
    
    private double                  mVia2Longitude;
    
    private String                  mVia3;
    
    private double                  mVia3Latitude;
    
    private double                  mVia3Longitude;
    
    private String                  mAddressInstructions;
    
    private String                  mDriverInstructions;
    
    /**
     * Read from "vias" on its own; nothing here checks it against how many of via1 to via3 are
     * filled.
     */
    private int                     mVias;
    
    /**
     * Starts at 0 and is reset to 0 by clearObject; unlike the other fields it can also be changed
     * after parsing through setReason.
     */
    private int                     mReason               = 0;
    
    private boolean                 mInfoFlash            = false;
    
    /**
     * Null until a "zone" object is parsed; ensureZone may later point it at a shared Zone
     * instance.
     */
    private Zone                    mZone                 = null;
    
    private boolean                 mApprovedAddress      = false;
    
    @Override
    public void fromJSONObject(JSONObject object) throws JSONException
    {
        // Lets Entity read its own fields from the same object before the booking keys are read.
        super.fromJSONObject(object);
        if (object.keys() != null)
        {
            // Each key is tested with has() first, so an absent key yields null or 0 instead of
            // optString's empty string or optDouble's NaN.
            mUsername = object.has("user_name") ? object.optString("user_name") : null;
            mAccountCustomerRef = object.has("account_customer_ref") ? object.optString("account_customer_ref") : null;
            mAddress = object.has("address") ? object.optString("address") : null;
            mAddressId = object.has("address_id") ? object.optInt("address_id") : 0;
            mArea = object.has("area") ? object.optString("area") : null;
            mAreaId = object.has("area_id") ? object.optInt("area_id") : 0;
            mDestination = object.has("destination") ? object.optString("destination") : null;
            mDestinationId = object.has("destination_id") ? object.optInt("destination_id") : 0;
            mDestinationType = object.has("destination_type") ? object.optString("destination_type") : null;
            // A key that is present but not numeric still becomes NaN, because org.json's
            // optDouble without a default returns NaN on failure.
            mDestinationLatitude = object.has("destination_lat") ? object.optDouble("destination_lat") : 0.0D;
            mDestinationLongitude = object.has("destination_lng") ? object.optDouble("destination_lng") : 0.0D;
            mVia1 = object.has("via1") ? object.optString("via1") : null;
            mVia1Latitude = object.has("via1_lat") ? object.optDouble("via1_lat") : 0.0D;
            mVia1Longitude = object.has("via1_lng") ? object.optDouble("via1_lng") : 0.0D;
            mVia2 = object.has("via2") ? object.optString("via2") : null;
            mVia2Latitude = object.has("via2_lat") ? object.optDouble("via2_lat") : 0.0D;
            mVia2Longitude = object.has("via2_lng") ? object.optDouble("via2_lng") : 0.0D;
            mVia3 = object.has("via3") ? object.optString("via3") : null;
            mVia3Latitude = object.has("via3_lat") ? object.optDouble("via3_lat") : 0.0D;
            mVia3Longitude = object.has("via3_lng") ? object.optDouble("via3_lng") : 0.0D;
            mAddressInstructions = object.has("address_instructions") ? object.optString("address_instructions") : null;
            mDriverInstructions = object.has("driver_instructions") ? object.optString("driver_instructions") : null;
            mVias = object.has("vias") ? object.optInt("vias") : 0;
            mReason = object.has("reason") ? object.optInt("reason") : 0;
            // True only for the text "1" or any case of "true": "TRUE" gives true, while "0",
            // "yes" or an absent key give false. A JSON boolean true also passes, because
            // optString turns it into "true".
            mInfoFlash = object.has("flash") && (object.optString("flash").equals("1") || object.optString("flash").compareToIgnoreCase("true") == 0) ? true : false;
            // When "zone" is absent mZone is left untouched, so a previously parsed zone survives
            // a reparse unless clearObject runs first.
            if (object.has("zone"))
            {
                mZone = new Zone();
                // getJSONObject throws JSONException if "zone" holds anything other than an
                // object, such as JSON null, which ends the parse before mApprovedAddress is
                // updated.
                mZone.fromJSONObject(object.getJSONObject("zone"));
            }
            // Same "1" or "true" rule as mInfoFlash; ensureZone swaps the zone only when this is
            // true.
            mApprovedAddress = object.has("approved_address") && (object.optString("approved_address").equals("1") || object.optString("approved_address").compareToIgnoreCase("true") == 0) ? true : false;
        }
    }
    
    @Override
    protected void clearObject()
    {
        // Resets every field, the zone included, to the defaults fromJSONObject uses for missing
        // keys, after Entity clears its own state.
        super.clearObject();
        mUsername = null;
        mAccountCustomerRef = null;
        mAddress = null;
        mAddressId = 0;
        mArea = null;
        mAreaId = 0;
        mDestination = null;
        mDestinationId = 0;
        mDestinationType = null;
        mDestinationLatitude = 0.0D;
        mDestinationLongitude = 0.0D;
        mVia1 = null;
        mVia1Latitude = 0.0D;
        mVia1Longitude = 0.0D;
        mVia2 = null;
        mVia2Latitude = 0.0D;
        mVia2Longitude = 0.0D;
        mVia3 = null;
        mVia3Latitude = 0.0D;
        mVia3Longitude = 0.0D;
        mAddressInstructions = null;
        mDriverInstructions = null;
        mVias = 0;
        mReason = 0;
        mInfoFlash = false;
        mZone = null;
        mApprovedAddress = false;
    }
    
    public String getUsername()
    {
        return mUsername;
    }
    
    public String getAccountCustomerRef()
    {
        return mAccountCustomerRef;
    }
    
    public String getAddress()
    {
        return mAddress;
    }
    
    public int getAddressId()
    {
        return mAddressId;
    }
    
    public String getArea()
    {
        return mArea;
    }
    
    public int getAreaId()
    {
        return mAreaId;
    }
    
    public String getDestination()
    {
        return mDestination;
    }
    
    public int getDestinationId()
    {
        return mDestinationId;
    }
    
    public String getDestinationType()
    {
        return mDestinationType;
    }
    
    public double getDestinationLatitude()
    {
        return mDestinationLatitude;
    }
    
    public double getDestinationLongitude()
    {
        return mDestinationLongitude;
    }
    
    public String getVia1()
    {
        return mVia1;
    }
    
    public double getVia1Latitude()
    {
        return mVia1Latitude;
    }
    
    public double getVia1Longitude()
    {
        return mVia1Longitude;
    }
    
    public String getVia2()
    {
        return mVia2;
    }
    
    public double getVia2Latitude()
    {
        return mVia2Latitude;
    }
    
    public double getVia2Longitude()
    {
        return mVia2Longitude;
    }
    
    public String getVia3()
    {
        return mVia3;
    }
    
    public double getVia3Latitude()
    {
        return mVia3Latitude;
    }
    
    public double getVia3Longitude()
    {
        return mVia3Longitude;
    }
    
    public String getAddressInstructions()
    {
        return mAddressInstructions;
    }
    
    public String getDriverInstructions()
    {
        return mDriverInstructions;
    }
    
    public int getVias()
    {
        return mVias;
    }
    
    public int getReason()
    {
        return mReason;
    }
    
    /**
     * Overwrites the parsed reason code; a later fromJSONObject replaces it again with "reason" or
     * 0.
     */
    public void setReason(int reason)
    {
        mReason = reason;
    }
    
    public boolean getInfoFlash()
    {
        return mInfoFlash;
    }
    
    public boolean getApprovedAddress()
    {
        return mApprovedAddress;
    }
    
    /**
     * Returns the Zone parsed from the booking or, after ensureZone has found a match, the
     * instance held in belroNexActivity's zone collection.
     */
    public Zone getZone()
    {
        return mZone;
    }
    
    /**
     * Swaps the parsed zone for the matching instance in belroNexActivity's zone collection, so the
     * booking shares that object rather than the one built from the booking JSON. It runs only
     * when ClientConfig enables control zones, the address is approved and a zone was parsed.
     */
    public void ensureZone()
    {
        if (ClientConfig.getInstance().getControlZones() && getApprovedAddress() && getZone() != null)
        {
            // The size is read once before the loop, so the scan assumes the collection does not
            // change while it runs.
            int nSize = belroNexActivity.getZones().size();
            for (int n = 0; n < nSize; n++)
            {
                Zone z = belroNexActivity.getZones().valueAt(n);
                // Zones are matched by numeric ID. The first match replaces mZone and ends the
                // scan; with no match the parsed zone is kept.
                if (z.getID() == getZone().getID())
                {
                    mZone = z;
                    break;
                }
            }
        }
    }
    
}
