/*
 * Turns a driver state response into one object: status and offline reason, counters, bookings,
 * offers, zones, messages, an optional comment and several server flags. Parsing starts with
 * Entity.fromJSONObject, which runs the overridden clearObject, so every array and flag missing
 * from the new JSON is back to null or false. A nested "config" object is pushed into the shared
 * PushedConfig singleton before anything else. The rooflight penalty falls back to that singleton,
 * so the config step must stay ahead of it. The bookings are sorted so that getBooking returns the
 * one the comparator ranks first.
 */
package com.belroNex.API.Entities;

import com.belroNex.API.Entities.enums.RooflighAction;
import com.belroNex.domain.driver.model.DriverStatus;
import com.belroNex.domain.driver.model.DriverStatusOfflineReason;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Driver extends Entity {

	
	private DriverStatus mStatus;
	private DriverStatusOfflineReason mReason;
	private Booking[] mBookings;
	private Offer[]	 mOffers;
	private Zone[]	 mZones;
	private Zone[]	 mNearZones;
	private Message[] mMessages;
	private int mMessageCount;
	private int mBidsCount;
	private int mLastOfferID;
	private long mTimestamp;
	private Comment mComment;
	private boolean mSendLog;
	private boolean mLogout;
	private boolean mActiveDestinationRequest;
	private Booking mBooking;
	private boolean mPanic;
	private RooflighAction mRooflighPenaltyAction;
    private long mServerTime;

	
	
	public void fromJSONObject(JSONObject item) throws JSONException {
		super.fromJSONObject(item);
		if(item != null){
			if(item.has("config")) {
				JSONObject jsonObject = item.getJSONObject("config");
				if (jsonObject != null) {
					// Loading the config and calling config() here changes the shared
					// PushedConfig, not just this object; it runs first so that the penalty
					// fallback at the end reads the value just pushed.
					PushedConfig.getInstance().fromJSONObject(jsonObject);
					PushedConfig.getInstance().config();
				}
			}
			
			// Codes are mapped by ordinal through the enum helpers; a missing key yields Unknown
			// rather than null.
			mStatus =  item.has("status") ? DriverStatus.getFromOrdinal(item.optInt("status")) : DriverStatus.Unknown;
			mReason =  item.has("reason") ? DriverStatusOfflineReason.getFromOrdinal(item.optInt("reason")) : DriverStatusOfflineReason.Unknown;
			
			// A flag counts as set only when its string form is "1" or, ignoring case, "true";
			// values such as "0" or "yes", or an absent key, give false. The same rule is used for
			// send_log, logout and panic below.
			mActiveDestinationRequest =  item.has("destinationRequest") && (item.optString("destinationRequest").equals("1") || item.optString("destinationRequest").compareToIgnoreCase("true") == 0);
			
			mMessageCount = item.has("message_count") ? item.optInt("message_count") : 0;
			mBidsCount =  item.has("bids_count") ? item.optInt("bids_count") : 0;
			mLastOfferID =  item.has("last_offer_id") ? item.optInt("last_offer_id") : 0;
			mTimestamp =  item.has("t") ? item.optLong("t") : 0;

			// getJSONArray throws JSONException when the key holds something other than an array,
			// which ends the parse with the fields assigned so far kept.
			JSONArray bookings = item.has("bookings") ? item.getJSONArray("bookings") : null;
			if (bookings != null) {
				mBookings = new Booking[bookings.length()];
				for (int i = 0; i < bookings.length(); i++) {
					Booking booking = new Booking();
					booking.fromJSONObject(bookings.getJSONObject(i));
					mBookings[i] = booking;
				}				
			}
			mBooking = null;
			// A single booking is used directly; only two or more need sorting.
			if(mBookings != null && mBookings.length > 0){
				mBooking = mBookings[0];
				if(mBookings.length > 1){
					List<Booking> bookingList =  Arrays.asList(mBookings);
				    // Arrays.asList is backed by mBookings, so this sort also reorders the array
				    // returned by getBookings. Bookings are ordered by Booking.Status ordinal,
				    // higher first, and by ascending id within the same status: with ordinals 2
				    // and 5, the ordinal-5 booking comes first, and two ordinal-3 bookings with
				    // ids 10 and 7 come as 7, then 10.
				    Collections.sort(bookingList, new Comparator<Booking>(){
				        @Override
				        public int compare(Booking object1, Booking object2) {
				            if(Booking.Status.fromValue(object1.getStatus()).ordinal() == Booking.Status.fromValue(object2.getStatus()).ordinal())
				            	return Integer.valueOf(object1.getID()).compareTo(object2.getID());
				            else
				            	return (Booking.Status.fromValue(object1.getStatus()).ordinal() < Booking.Status.fromValue(object2.getStatus()).ordinal() ? 1 : -1);
				        }
				    });
				    // The head of the sorted list becomes the current booking.
				    mBooking = bookingList.get(0);
				}
			}
			
			JSONArray offers = item.has("offers") ? item.getJSONArray("offers") : null;
			if (offers != null) {
				mOffers = new Offer[offers.length()];
				for (int i = 0; i < offers.length(); i++) {
					Offer offer = new Offer();
					offer.fromJSONObject(offers.getJSONObject(i));
					mOffers[i] = offer;
				}				
			}

			JSONArray zones = item.has("zones") ? item.getJSONArray("zones") : null;
			if (zones != null) {
				mZones = new Zone[zones.length()];
				for (int i = 0; i < zones.length(); i++) {
					Zone zone = new Zone();
					zone.fromJSONObject(zones.getJSONObject(i));
					mZones[i] = zone;
				}				
			}
			

			JSONArray near_zones = item.has("near_zones") ? item.getJSONArray("near_zones") : null;
			if (near_zones != null) {
				mNearZones = new Zone[near_zones.length()];
				for (int i = 0; i < near_zones.length(); i++) {
					Zone zone = new Zone();
					zone.fromJSONObject(near_zones.getJSONObject(i));
					mNearZones[i] = zone;
				}				
			}
			
			
			JSONArray messages = item.has("messages") ? item.getJSONArray("messages") : null;
			if (messages != null) {
				mMessages = new Message[messages.length()];
				for (int i = 0; i < messages.length(); i++) {
					Message message = new Message();
					message.fromJSONObject(messages.getJSONObject(i));
					mMessages[i] = message;
				}				
			}
			
			// A present "comment" must be a JSON object, since getJSONObject throws otherwise;
			// when the key is absent, mComment stays null from clearObject.
			if(item.has("comment")){
				mComment =  new Comment();
				mComment.fromJSONObject(item.getJSONObject("comment")) ;
			}
			
			mSendLog = item.has("send_log") && (item.optString("send_log").equals("1") || item.optString("send_log").compareToIgnoreCase("true") == 0);
			mLogout = item.has("logout") && (item.optString("logout").equals("1") || item.optString("logout").compareToIgnoreCase("true") == 0);
			mPanic = item.has("panic") && (item.optString("panic").equals("1") || item.optString("panic").compareToIgnoreCase("true") == 0);

			// An explicit "light_control_penalty" code is mapped by ordinal. Otherwise the value
			// from PushedConfig is used, which may have just been updated from this same response.
			mRooflighPenaltyAction = item.has("light_control_penalty") ?
					RooflighAction.getFromOrdinal(item.optInt("light_control_penalty")) :
					PushedConfig.getInstance().getRooflighPenaltyAction();
		}
	}


	/**
	 * Resets every parsed field except the rooflight penalty, which fromJSONObject assigns on each
	 * non-null parse.
	 */
	@Override
	protected void clearObject() {
		super.clearObject();
		mStatus = DriverStatus.Unknown;
		mReason = DriverStatusOfflineReason.Unknown;
		mBookings = null;
		mOffers = null;
		mZones = null;
		mNearZones = null;
		mMessages = null;
		mMessageCount = 0;
		mBidsCount = 0;
		mLastOfferID = 0;
		mTimestamp = 0;
		mComment = null;
		mSendLog = false; 
		mLogout = false; 
		mPanic = false;
		mActiveDestinationRequest = false;
		mBooking = null;
	}


	public Message[] getMessages() {
		return mMessages;
	}

	public DriverStatus getStatus() {
		return mStatus;
	}

	public Booking[] getBookings() {
		return mBookings;
	}

	public Offer[] getOffers() {
		return mOffers;
	}

	public Zone[] getZones() {
		return mZones;
	}

	public Zone[] getNearZones() {
		return mNearZones;
	}

	/**
	 * Package-private, so only code in this package can replace the zone list after parsing.
	 */
	void setZones(Zone[] zones) {
		mZones = zones;
	}
	
	public int getMessageCount() {
		return mMessageCount;
	}
	
	public int getBidsCount() {
		return mBidsCount;
	}
	
	public int getLastOfferID() {
		return mLastOfferID;
	}
	
	public long getTimestamp(){
		return mTimestamp;
	}


	public Comment getComment() {
		return mComment;
	}


	public boolean getSendLog() {
		return mSendLog;
	}


	public boolean getLogout() {
		return mLogout;
	}
	
	public DriverStatusOfflineReason getReason() {
		return mReason;
	}

	public boolean getPanic() {
		return mPanic;
	}

	public RooflighAction getRooflighPenaltyAction() {
		return mRooflighPenaltyAction;
	}
	
	public boolean getActiveDestinationRequest(){
		return mActiveDestinationRequest;
	}
	
	/**
	 * Lets callers override the destination-request flag locally; the next parse overwrites it
	 * from the JSON.
	 */
	public void setActiveDestinationRequest(boolean activeDestinationRequest){
		mActiveDestinationRequest = activeDestinationRequest;
	}
	
	public Booking getBooking(){
		return mBooking;
	}

}
