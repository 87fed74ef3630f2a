/*
 * Parses the address and trip details of a request from JSON. These are the pickup address and
 * area with their ids, a destination with its type and coordinates, up to three via points each
 * made of a name plus latitude and longitude, free-text instructions and a flight number. Every
 * field is set on each parse: strings become null, ids 0 and coordinates 0.0 when their key is
 * absent. clearObject applies the same empty values, and the getters return the fields unchanged.
 */
package com.belroNex.API.Entities;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestData extends Entity {

	// ------------------------------------------------------------------
	// Variables section
	// ------------------------------------------------------------------
	private String mUsername;
	private String mAccountCustomerRef;
	private String mAddress;
	private int mAddressId;
	private String mArea;
	private int mAreaId;
	private String mDestination;
	private int mDestinationId;
	private String mDestinationType;
	private double mDestinationLatitude;
	private double mDestinationLongitude;
	/**
	 * Via points are held in three fixed slots. A slot whose keys are absent has a null name and
	 * 0.0 coordinates.
	 */
	private String mVia1;
	private double mVia1Latitude;
	private double mVia1Longitude;
	private String mVia2;
	private double mVia2Latitude;
	private double mVia2Longitude;
	private String mVia3;
	private double mVia3Latitude;
	private double mVia3Longitude;
	private String mAddressInstructions;
	private String mDriverInstructions;
	private String mFlightNumber;

	// ------------------------------------------------------------------
	// Constructors section
	// ------------------------------------------------------------------
	public RequestData() {
		super();
	}

	// ------------------------------------------------------------------
	// IAPIData section
	// ------------------------------------------------------------------

	public void fromJSONObject(JSONObject jObj) throws JSONException {
		super.fromJSONObject(jObj);

		final Iterator<String> it = jObj.keys();
		// Parsing runs only when the key iterator is non-null. Otherwise this method leaves every
		// field as it was.
		if (it != null) {
			mUsername = jObj.has("user_name") ? jObj.optString("user_name")
					: null;
			mAccountCustomerRef = jObj.has("account_customer_ref") ? jObj
					.optString("account_customer_ref") : null;
			mAddress = jObj.has("address") ? jObj.optString("address") : null;
			// optInt gives 0 for a present but non-numeric id, so 0 stands for both a missing and
			// an unreadable id.
			mAddressId = jObj.has("address_id") ? jObj.optInt("address_id") : 0;
			mArea = jObj.has("area") ? jObj.optString("area") : null;
			mAreaId = jObj.has("area_id") ? jObj.optInt("area_id") : 0;
			mDestination = jObj.has("destination") ? jObj
					.optString("destination") : null;
			mDestinationId = jObj.has("destination_id") ? jObj
					.optInt("destination_id") : 0;
			mDestinationType = jObj.has("destination_type") ? jObj
					.optString("destination_type") : null;
			// optDouble gives NaN for a present but non-numeric coordinate, while an absent key
			// gives 0.0. Callers testing for a missing point may need to check for both.
			mDestinationLatitude = jObj.has("destination_lat") ? jObj
					.optDouble("destination_lat") : 0.0;
			mDestinationLongitude = jObj.has("destination_lng") ? jObj
					.optDouble("destination_lng") : 0.0;
			// Each via's name and coordinates are read separately, so a payload may give a name
			// with no coordinates or coordinates with no name. The missing parts read as null or
			// 0.0.
			mVia1 = jObj.has("via1") ? jObj.optString("via1") : null;
			mVia1Latitude = jObj.has("via1_lat") ? jObj.optDouble("via1_lat")
					: 0.0;
			mVia1Longitude = jObj.has("via1_lng") ? jObj.optDouble("via1_lng")
					: 0.0;
			mVia2 = jObj.has("via2") ? jObj.optString("via2") : null;
			mVia2Latitude = jObj.has("via2_lat") ? jObj.optDouble("via2_lat")
					: 0.0;
			mVia2Longitude = jObj.has("via2_lng") ? jObj.optDouble("via2_lng")
					: 0.0;
			mVia3 = jObj.has("via3") ? jObj.optString("via3") : null;
			mVia3Latitude = jObj.has("via3_lat") ? jObj.optDouble("via3_lat")
					: 0.0;
			mVia3Longitude = jObj.has("via3_lng") ? jObj.optDouble("via3_lng")
					: 0.0;
			mAddressInstructions = jObj.has("address_instructions") ? jObj
					.optString("address_instructions") : null;
			mDriverInstructions = jObj.has("driver_instructions") ? jObj
					.optString("driver_instructions") : null;
			// optString gives the text form of numbers and booleans, so a numeric flight number
			// arrives as its digits.
			mFlightNumber = jObj.has("flight_number") ? jObj
					.optString("flight_number") : null;
		}
	}

	protected void clearObject() {
		super.clearObject();

		// Leaves the object in the same state as a parse of an empty payload.
		mUsername = null;
		mAccountCustomerRef = null;
		mAddress = null;
		mAddressId = 0;
		mArea = null;
		mAreaId = 0;
		mDestination = null;
		mDestinationId = 0;
		mDestinationType = null;
		mDestinationLatitude = 0.0;
		mDestinationLongitude = 0.0;
		mVia1 = null;
		mVia1Latitude = 0.0;
		mVia1Longitude = 0.0;
		mVia2 = null;
		mVia2Latitude = 0.0;
		mVia2Longitude = 0.0;
		mVia3 = null;
		mVia3Latitude = 0.0;
		mVia3Longitude = 0.0;
		mAddressInstructions = null;
		mDriverInstructions = null;
		mFlightNumber = null;
	}

	// ------------------------------------------------------------------
	// Getter/Setter section
	// ------------------------------------------------------------------

	public String getUsername() {
		return mUsername;
	}

	public String getAccountCustomerRef() {
		return mAccountCustomerRef;
	}

	public String getAddress() {
		return mAddress;
	}

	public int getAddressId() {
		return mAddressId;
	}

	public String getArea() {
		return mArea;
	}

	public int getAreaId() {
		return mAreaId;
	}

	public String getDestination() {
		return mDestination;
	}

	public int getDestinationId() {
		return mDestinationId;
	}

	public String getDestinationType() {
		return mDestinationType;
	}

	/**
	 * A value of 0.0 can mean the payload had no destination_lat key, as well as a real zero
	 * coordinate.
	 */
	public double getDestinationLatitude() {
		return mDestinationLatitude;
	}

	public double getDestinationLongitude() {
		return mDestinationLongitude;
	}

	public String getVia1() {
		return mVia1;
	}

	public double getVia1Latitude() {
		return mVia1Latitude;
	}

	public double getVia1Longitude() {
		return mVia1Longitude;
	}

	public String getVia2() {
		return mVia2;
	}

	public double getVia2Latitude() {
		return mVia2Latitude;
	}

	public double getVia2Longitude() {
		return mVia2Longitude;
	}

	public String getVia3() {
		return mVia3;
	}

	public double getVia3Latitude() {
		return mVia3Latitude;
	}

	public double getVia3Longitude() {
		return mVia3Longitude;
	}

	/**
	 * Null when the payload omitted the key. It is an empty string when the key was present with a
	 * blank value.
	 */
	public String getAddressInstructions() {
		return mAddressInstructions;
	}

	public String getDriverInstructions() {
		return mDriverInstructions;
	}

	public String getFlightNumber() {
		return mFlightNumber;
	}
}
