/*
 * Parses a ride request from JSON: nested RequestData, Zone, Account, User and Offer objects, plus
 * numeric ids, a position, counts and yes/no vehicle and driver attributes. Each nested object is
 * built and parsed only when its key exists, and this method does not reset it otherwise. Scalar
 * fields are set on every parse and fall back to 0, 0.0, false, null or an empty string. getInfo
 * turns the attribute flags, the condition and the seat count into one bracketed, localised
 * summary string. clearObject returns every field to its empty value.
 */
package com.belroNex.API.Entities;

import java.util.Iterator;

import android.content.Context;

import com.belroNex.DriverMC.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Request extends Entity {

	// ------------------------------------------------------------------
	// Variables section
	// ------------------------------------------------------------------
	private RequestData mData;
	private Zone mZone;
	private Account mAccount;
	private User mUser;
	private int mRequestId;
	private int mRequestPlace;
	private int mPaymentId;
	private double mLatitude;
	private double mLongitude;
	private int mDistance;
	private int mSeats;
	private int mTaxis;
	private boolean mWheelChair;
	private boolean mUniformed;
	private boolean mSaloon;
	private boolean mExecutive;
	private boolean mPriority;
	private int mRelativePosition;
	private int mLocal;
	private Offer mOffer;
	private int mMeter;
	private int mDiscount;
	private String mStatus;
	private int mPickupDate;
	private int mCount;
	private int mRelease;
	private String mWhen;
	private int mCondition;
	private String mNumber;
	private String mVehicleType;
	private String mAttributeExtras;

	// ------------------------------------------------------------------
	// Constructors section
	// ------------------------------------------------------------------
	public Request() {
		super();
	}

	// ------------------------------------------------------------------
	// IAPIData section
	// ------------------------------------------------------------------

	public void fromJSONObject(JSONObject jObj) throws JSONException {
		super.fromJSONObject(jObj);

		final Iterator<String> it = jObj.keys();
		if (it != null) {
			if (jObj.has("data")) {
				mData = new RequestData();
				// getJSONObject throws JSONException when the value is not an object, which stops
				// the parse and leaves the later fields unset.
				mData.fromJSONObject(jObj.getJSONObject("data"));
			}
			if (jObj.has("zone")) {
				mZone = new Zone();
				mZone.fromJSONObject(jObj.getJSONObject("zone"));
			}
			if (jObj.has("account")) {
				mAccount = new Account();
				mAccount.fromJSONObject(jObj.getJSONObject("account"));
			}
			if (jObj.has("user")) {
				mUser = new User();
				mUser.fromJSONObject(jObj.getJSONObject("user"));
			}

			// Each numeric field is read only when its key exists. An absent key gives 0, so
			// callers cannot tell a missing value from a real zero.
			mRequestId = jObj.has("request_id") ? jObj.optInt("request_id") : 0;
			mRequestPlace = jObj.has("request_place") ? jObj
					.optInt("request_place") : 0;
			mPaymentId = jObj.has("payment_id") ? jObj.optInt("payment_id") : 0;
			// If the key is present but its value is not a number, optDouble yields NaN rather
			// than 0.0, while optInt in the nearby lines yields 0 in that case.
			mLatitude = jObj.has("lat") ? jObj.optDouble("lat") : 0.0;
			mLongitude = jObj.has("lng") ? jObj.optDouble("lng") : 0.0;
			mDistance = jObj.has("distance") ? jObj.optInt("distance") : 0;
			mSeats = jObj.has("seats") ? jObj.optInt("seats") : 0;
			// The payload key read here is spelled "taxies".
			mTaxis = jObj.has("taxies") ? jObj.optInt("taxies") : 0;
			// A flag is true only for the text "1" or "true" in any letter case. So JSON true, the
			// number 1 and the string "TRUE" count as true, while "yes", "0" and 2 read as false.
			mWheelChair = jObj.has("wheelchair")
					&& (jObj.optString("wheelchair").equals("1") || jObj
							.optString("wheelchair").compareToIgnoreCase("true") == 0);
			mPriority = jObj.has("priority")
					&& (jObj.optString("priority").equals("1") || jObj
							.optString("priority").compareToIgnoreCase("true") == 0);
			mUniformed = jObj.has("uniformed")
					&& (jObj.optString("uniformed").equals("1") || jObj
							.optString("uniformed").compareToIgnoreCase("true") == 0);
			mSaloon = jObj.has("saloon")
					&& (jObj.optString("saloon").equals("1") || jObj
							.optString("saloon").compareToIgnoreCase("true") == 0);
			mExecutive = jObj.has("executive")
					&& (jObj.optString("executive").equals("1") || jObj
							.optString("executive").compareToIgnoreCase("true") == 0);
			mRelativePosition = jObj.has("relative_position") ? jObj
					.optInt("relative_position") : 0;
			mLocal = jObj.has("local") ? jObj.optInt("local") : 0;
			// Offer is parsed like the nested objects above: only when "offer" exists, and this
			// method does not reset it otherwise.
			if (jObj.has("offer")) {
				mOffer = new Offer();
				mOffer.fromJSONObject(jObj.getJSONObject("offer"));
			}
			mMeter = jObj.has("meter") ? jObj.optInt("meter") : 0;
			mDiscount = jObj.has("discount") ? jObj.optInt("discount") : 0;
			// Status and when stay null when absent, unlike the empty-string defaults further
			// down.
			mStatus = jObj.has("status") ? jObj.optString("status") : null;
			mPickupDate = jObj.has("pickup_date") ? jObj.optInt("pickup_date")
					: 0;
			mCount = jObj.has("count") ? jObj.optInt("count") : 0;
			mRelease = jObj.has("release") ? jObj.optInt("release") : 0;
			mWhen = jObj.has("when") ? jObj.optString("when") : null;
			mCondition = jObj.has("condition") ? jObj.optInt("condition") : 0;
			// perma_id, attributegroup and attributeextras default to an empty string, not null,
			// when absent.
			mNumber = jObj.has("perma_id") ? jObj.optString("perma_id") : "";
			mVehicleType = jObj.has("attributegroup") ? jObj
					.optString("attributegroup") : "";
			mAttributeExtras = jObj.has("attributeextras") ? jObj
					.optString("attributeextras") : "";
		}
	}

	protected void clearObject() {
		super.clearObject();

		// Nested objects are dropped here, not cleared in place.
		mData = null;
		mZone = null;
		mAccount = null;
		mUser = null;
		mRequestId = 0;
		mRequestPlace = 0;
		mPaymentId = 0;
		mLatitude = 0.0;
		mLongitude = 0.0;
		mDistance = 0;
		mSeats = 0;
		mTaxis = 0;
		mWheelChair = false;
		mUniformed = false;
		mSaloon = false;
		mExecutive = false;
		mPriority = false;
		mRelativePosition = 0;
		mLocal = 0;
		mOffer = null;
		mMeter = 0;
		mDiscount = 0;
		mStatus = null;
		mPickupDate = 0;
		mCount = 0;
		mRelease = 0;
		mWhen = null;
		mCondition = 0;
		// mNumber clears to an empty string, but mVehicleType and mAttributeExtras clear to null,
		// so their getters can return null after a clear.
		mNumber = "";
		mVehicleType = null;
		mAttributeExtras = null;
	}

	// ------------------------------------------------------------------
	// Getter/Setter section
	// ------------------------------------------------------------------

	public RequestData getData() {
		return mData;
	}

	public Zone getZone() {
		return mZone;
	}

	public Account getAccount() {
		return mAccount;
	}

	public User getUser() {
		return mUser;
	}

	public int getRequestId() {
		return mRequestId;
	}

	public int getRequestPlace() {
		return mRequestPlace;
	}

	public int getPaymentId() {
		return mPaymentId;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public int getDistance() {
		return mDistance;
	}

	public int getSeats() {
		return mSeats;
	}

	public int getTaxis() {
		return mTaxis;
	}

	public boolean getWheelChair() {
		return mWheelChair;
	}

	public boolean getUniformed() {
		return mUniformed;
	}

	public boolean getSaloon() {
		return mSaloon;
	}

	public boolean getExecutive() {
		return mExecutive;
	}

	public boolean getPriority() {
		return mPriority;
	}

	public int getRelativePosition() {
		return mRelativePosition;
	}

	public int getLocal() {
		return mLocal;
	}

	public Offer getOffer() {
		return mOffer;
	}

	public int getMeter() {
		return mMeter;
	}

	public int getDiscount() {
		return mDiscount;
	}

	public String getStatus() {
		return mStatus;
	}

	public int getPickupDate() {
		return mPickupDate;
	}

	public int getCount() {
		return mCount;
	}

	public int getRelease() {
		return mRelease;
	}

	public String getWhen() {
		return mWhen;
	}

	/**
	 * Returns an empty string for a null context. Otherwise the parts are joined with no
	 * separator, and the result is wrapped in brackets only when something was added.
	 */
	public String getInfo(final Context context) {
		if (context == null)
			return "";

		String info = "";

		if (mWheelChair)
			info += context.getString(R.string.vehicle_type_wheelchair);

		if (mUniformed)
			info += context.getString(R.string.driver_uniformed);

		if (mSaloon)
			info += context.getString(R.string.vehicle_type_saloon);

		if (mExecutive)
			info += context.getString(R.string.vehicle_type_executive);

		if (mPriority)
			info += context.getString(R.string.request_priority);

		// Only conditions 1 and 2 add text. A condition of 0, a negative value or any other value
		// adds nothing.
		if (mCondition > 0) {
			switch (mCondition) {
			case 1:
				info += context.getString(R.string.request_condition_excellent);
				break;

			case 2:
				info += context.getString(R.string.request_condition_good);
				break;
			}
		}

		// Seats are shown only above four, as a bare number. For example, the wheelchair flag plus
		// six seats gives "(" followed by the wheelchair string and then "6)".
		if (mSeats > 4)
			info += Integer.toString(mSeats);

		// Example: with no flags, condition 0 and four seats, info stays empty, so "" is returned
		// without brackets.
		if (info.length() != 0) {
			info = "(" + info + ")";
		}

		return info;
	}

	public String getNumber() {
		return mNumber;
	}

	public String getVehicleType() {
		return mVehicleType;
	}

	public String getAttributeExtras() {
		return mAttributeExtras;
	}
}
