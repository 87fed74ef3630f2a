/*
 * Holds one booking as parsed from a JSON payload, plus some state the app sets locally while the
 * booking is in progress. fromJSONObject fills the fields from named keys and builds nested
 * entities for the sub-objects that are present, and clearObject resets most fields to their empty
 * defaults. The getters then derive values from the stored fields: a composed ID, the effective
 * payment type, meter switches, post-pickup state, the shared-trip segment and prepaid-account
 * checks. getCallLogs reads the device call log to list outgoing calls to the booking's user made
 * since it was booked.
 */
package com.belroNex.API.Entities;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.provider.CallLog;

import com.belroNex.API.Entities.enums.MeterEnabled;
import com.belroNex.API.PaymentType;
import com.belroNex.domain.booking.model.BookingType;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Booking extends Entity {

    private BookingData mData;
    private Payment mPayment;
    private Account mAccount;
    private User mUser;
    /**
     * Together with mRequestPlace, this is the input getPermId turns into the composed ID string.
     */
    private int mRequestId;
    private int mRequestPlace;
    private int mPaymentId;
    private double mLatitude;
    private double mLongitude;
    private int mDistance;
    private int mSeats;
    private boolean mWheelChair;
    private boolean mUniformed;
    private boolean mSaloon;
    private boolean mExecutive;
    private int mOffer;
    private boolean mRetainPosition;
    private double mDiscount;
    private String mStatus;
    /**
     * Dates are stored as the raw longs from the payload; getContactDateTime and getCallLogs treat
     * contact and booked dates as seconds and multiply them by 1000 to get milliseconds.
     */
    private long mPickupDate;
    private long mArriveDate;
    private long mContactDate;
    private long mCloseDate;
    private long mBookedDate;
    private String mPickupDateFormatted;
    /**
     * Filled from the "updated" key, not from a key named after assignment.
     */
    private long mAssignDate;
    private BookingRoute mRoute;
    private boolean mReload;
    private int mPriority;
    private Sms mSms;
    private boolean mStatusAlert;
    private String mNotice;
    private String mPaymentNotice;
    private String mNumber;
    /**
     * fromJSONObject and clearObject both assign a new BookingConfig, so the meter getters can
     * dereference this without a null check once either has run.
     */
    private BookingConfig mConfig;
    /**
     * Payment type as sent in the payload; getCurrentPaymentType prefers mCurrentPaymentType over
     * this value.
     */
    private String mPaymentType;
    private boolean mPaymentProcess;
    private boolean mPaymentPrepaid;
    private int mPickupOrder;
    private int mETA;
    private double mSTCDistance;
    private boolean mForceSTC;
    private boolean mPrebooked;
    private boolean mDropOff;
    private String mVehicleType;

    /**
     * Local override set by setPayment and cleared by clearCurrentPayment; neither fromJSONObject
     * nor clearObject touches it.
     */
    private String mCurrentPaymentType;
    private String mReferrerId;
    private String mReferrerName;
    private PubsubChannel mPubsubChannel;

    /**
     * Defaults to BookingType.UNKNOWN when the payload's index is missing or too large.
     */
    private BookingType mBookingType;

    /**
     * Stays null until an "extras" array is parsed or setExtras is called.
     */
    private BookingExtra[] mExtras;

    /**
     * Set only through setExternalTripId; parsing and clearing leave it unchanged.
     */
    private String mExternalTripId;

    private int mSharedSegments;
    private int mSharedPassengers;

    /**
     * Set only through setArrivedLocation; parsing and clearing leave it unchanged.
     */
    private Location mArrivedLocation;

    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        super.fromJSONObject(json);
        if (json.has("data")) {
            mData = new BookingData();
            mData.fromJSONObject(json.getJSONObject("data"));
        }
        if (json.has("payment")) {
            mPayment = new Payment();
            mPayment.fromJSONObject(json.getJSONObject("payment"));
        }
        if (json.has("account")) {
            mAccount = new Account();
            mAccount.fromJSONObject(json.getJSONObject("account"));
        }
        if (json.has("user")) {
            mUser = new User();
            mUser.fromJSONObject(json.getJSONObject("user"));
        }
        if (json.has("route")) {
            mRoute = new BookingRoute();
            mRoute.fromJSONObject(json.getJSONObject("route"));
        }
        // For these numeric keys the has() check makes an absent key give 0, and optInt or
        // optDouble also gives a fallback instead of throwing when the value is present but not
        // numeric.
        mRequestId = json.has("request_id") ? json.optInt("request_id") : 0;
        mRequestPlace = json.has("request_place") ? json.optInt("request_place") : 0;
        mPaymentId = json.has("payment_id") ? json.optInt("payment_id") : 0;
        mLatitude = json.has("lat") ? json.optDouble("lat") : 0;
        mLongitude = json.has("lng") ? json.optDouble("lng") : 0;
        mDistance = json.has("distance") ? json.optInt("distance") : 0;
        mSeats = json.has("seats") ? json.optInt("seats") : 0;
        mVehicleType = json.has("vehicle_type") ? json.optString("vehicle_type") : null;
        // Each flag is true only for the string "1" or for "true" in any letter case. For example,
        // "TRUE" gives true, while "yes", "0" or an absent key give false.
        mWheelChair = json.has("wheelchair") && (json.optString("wheelchair").equals("1") || json.optString("wheelchair").compareToIgnoreCase("true") == 0);
        mUniformed = json.has("uniformed") && (json.optString("uniformed").equals("1") || json.optString("uniformed").compareToIgnoreCase("true") == 0);
        mSaloon = json.has("saloon") && (json.optString("saloon").equals("1") || json.optString("saloon").compareToIgnoreCase("true") == 0);
        mExecutive = json.has("executive") && (json.optString("executive").equals("1") || json.optString("executive").compareToIgnoreCase("true") == 0);
        mOffer = json.has("offer") ? json.optInt("offer") : 0;
        mRetainPosition = json.has("retain_position") && (json.optString("retain_position").equals("1") || json.optString("retain_position").compareToIgnoreCase("true") == 0);
        mDiscount = json.has("discount") ? json.optDouble("discount") : 0;
        mStatus = json.has("status") ? json.optString("status") : null;
        mPickupDate = json.has("pickup_date") ? json.optLong("pickup_date") : 0;
        mArriveDate = json.has("arrive_date") ? json.optLong("arrive_date") : 0;
        mContactDate = json.has("contact_date") ? json.optLong("contact_date") : 0;
        mCloseDate = json.has("close_date") ? json.optLong("close_date") : 0;
        mBookedDate = json.has("booked_date") ? json.optLong("booked_date") : 0;
        mPickupDateFormatted = json.has("pickup_date_formatted") ? json.optString("pickup_date_formatted") : null;
        mAssignDate = json.has("updated") ? json.optLong("updated") : 0;
        mReload = json.has("reload") && (json.optString("reload").equals("1") || json.optString("reload").compareToIgnoreCase("true") == 0);
        mPriority = json.has("priority") ? json.optInt("priority") : 0;
        if (json.has("sms")) {
            mSms = new Sms();
            mSms.fromJSONObject(json.getJSONObject("sms"));
        }
        mStatusAlert = json.has("status_alert")
                && (json.optString("status_alert").equals("1") || json.optString("status_alert").compareToIgnoreCase("true") == 0);
        mNotice = json.has("notice") ? json.optString("notice") : null;
        mPaymentNotice = json.has("payment_notice") ? json.optString("payment_notice") : null;
        // Defaults to an empty string, not null, so getNumber can be used without a null check.
        mNumber = json.has("perma_id") ? json.optString("perma_id") : "";
        // A fresh config is built on every parse, so a payload without "config" resets meter
        // settings to BookingConfig's defaults rather than keeping the old ones.
        mConfig = new BookingConfig();
        if (json.has("config")) {
            mConfig.fromJSONObject(json.getJSONObject("config"));
        }
        mPaymentType = json.has("payment_type") ? json.optString("payment_type") : null;
        // Unlike the other flags, this defaults to true when the key is absent; a present value is
        // true only for "1" or "true".
        mPaymentProcess = json.has("payment_process") == false || json.optString("payment_process").equals("1")
                || json.optString("payment_process").compareToIgnoreCase("true") == 0;
        mPaymentPrepaid = json.has("payment_prepaid")
                && (json.optString("payment_prepaid").equals("1") || json.optString("payment_prepaid").compareToIgnoreCase("true") == 0);
        mPickupOrder = json.has("pickup_order") ? json.optInt("pickup_order") : 0;
        mETA = json.has("eta") ? json.optInt("eta") : 0;
        mSTCDistance = json.has("stc_distance") ? json.optDouble("stc_distance") : 0;
        mForceSTC = json.has("force_stc") && (json.optString("force_stc").equals("1") || json.optString("force_stc").compareToIgnoreCase("true") == 0);
        mPrebooked = json.has("prebooked") && (json.optString("prebooked").equals("1") || json.optString("prebooked").compareToIgnoreCase("true") == 0);
        mDropOff = json.has("dropoff") && (json.optString("dropoff").equals("1") || json.optString("dropoff").compareToIgnoreCase("true") == 0);

		/* Get PubSub Channel */
        this.mPubsubChannel = null;
        if (json.has("publish")) {
            this.mPubsubChannel = new PubsubChannel();
            this.mPubsubChannel.fromJSONObject(json.getJSONObject("publish"));
        }

        // The integer is used as an index into BookingType.values(). An absent key or a value
        // equal to or above the number of constants falls back to UNKNOWN; for example, with five
        // constants, 5 gives UNKNOWN and 2 gives the third constant.
        this.mBookingType = (json.has("booking_type") && json.optInt("booking_type") < BookingType.values().length)
                ? BookingType.values()[json.optInt("booking_type")]
                : /*default*/BookingType.UNKNOWN;

        // Extras

        JSONArray extrasJsonArray = null;
        if (json.has("extras")) {
            extrasJsonArray = json.getJSONArray("extras");
        }
        // Each array element becomes one BookingExtra at the same index, so the array length
        // matches the JSON array; an absent key leaves mExtras as it was.
        if (extrasJsonArray != null) {
            this.mExtras = new BookingExtra[extrasJsonArray.length()];
            for (int extraIndex = 0; extraIndex < extrasJsonArray.length(); extraIndex++) {
                BookingExtra extra = new BookingExtra();
                extra.fromJSONObject(extrasJsonArray.getJSONObject(extraIndex));
                mExtras[extraIndex] = extra;
            }
        }

        // Defaults to an empty string here, although clearCurrentPayment later sets it to null.
        this.mReferrerName = json.has("referrer_name") ? json.optString("referrer_name") : "";

        mSharedSegments = json.has("shared_segments") ? json.optInt("shared_segments") : 0;
        mSharedPassengers = json.has("shared_passengers") ? json.optInt("shared_passengers") : 0;
    }

    @Override
    protected void clearObject() {
        super.clearObject();
        mData = null;
        mPayment = null;
        mAccount = null;
        mUser = null;
        mRequestId = 0;
        mRequestPlace = 0;
        mPaymentId = 0;
        mLatitude = 0;
        mLongitude = 0;
        mDistance = 0;
        mSeats = 0;
        mWheelChair = false;
        mUniformed = false;
        mSaloon = false;
        mExecutive = false;
        mOffer = 0;
        mRetainPosition = false;
        mDiscount = 0;
        mStatus = null;
        mPickupDate = 0;
        mArriveDate = 0;
        mContactDate = 0;
        mCloseDate = 0;
        mBookedDate = 0;
        mPickupDateFormatted = null;
        mAssignDate = 0;
        mRoute = null;
        mReload = false;
        mPriority = 0;
        mSms = null;
        mStatusAlert = false;
        mNotice = null;
        mPaymentNotice = null;
        mNumber = "";
        mConfig = new BookingConfig();
        mPaymentType = null;
        // True matches the default fromJSONObject uses when "payment_process" is absent.
        mPaymentProcess = true;
        mPaymentPrepaid = false;
        mPickupOrder = 0;
        mETA = 0;
        mSTCDistance = 0;
        mForceSTC = false;
        mPrebooked = false;
        mDropOff = false;
        mVehicleType = null;
        mPubsubChannel = null;
        mSharedSegments = 0;
        mSharedPassengers = 0;
    }

    public BookingData getData() {
        return mData;
    }

    public Payment getPayment() {
        return mPayment;
    }

    /**
     * Sets the payment together with a local payment-type override and a referrer ID; the account
     * field is left unchanged.
     */
    public void setPayment(Payment payment, String paymentType, String referrerId) {
        mPayment = payment;
        mCurrentPaymentType = paymentType;
        mReferrerId = referrerId;
    }

    /**
     * Sets the payment together with a local payment-type override and an account; the referrer ID
     * is left unchanged.
     */
    public void setPayment(Payment payment, String paymentType, Account account) {
        mPayment = payment;
        mCurrentPaymentType = paymentType;
        mAccount = account;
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

    /**
     * Appends a letter suffix to the request ID by writing mRequestPlace in bijective base 26,
     * where 1 to 26 map to 'A' to 'Z' (char 64 + n). A place of 0 or less adds no suffix.
     */
    public String getPermId() {

        StringBuilder sb = new StringBuilder("");
        int ch;
        // Trace for place 28: ch = 2 gives 'B' and rp becomes (28-2)/26 = 1; then ch = 1 gives 'A'
        // and rp becomes 0. The reversed result is "AB", so request 123 gives "123AB". Place 26
        // gives ch 0, which is bumped to 26 ('Z'), and rp becomes 0.
        for (int rp = mRequestPlace; rp > 0; rp = (rp - ch) / 26) {
            ch = (rp % 26);
            if (ch == 0)
                ch = 26;
            sb.append((char) (64 + ch));
        }

        // Letters are produced from the lowest digit first, so they must be reversed.
        return Integer.toString(mRequestId) + sb.reverse().toString().toUpperCase();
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

    public void setDistance(int distance) {
        mDistance = distance;
    }

    public int getSeats() {
        return mSeats;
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

    public int getOffer() {
        return mOffer;
    }

    public boolean getRetainPosition() {
        return mRetainPosition;
    }

    public String getStatus() {
        return mStatus;
    }

    public long getPickupDate() {
        return mPickupDate;
    }

    public long getArriveDate() {
        return mArriveDate;
    }

    public long getContactDate() {
        return mContactDate;
    }

    public long getCloseDate() {
        return mCloseDate;
    }

    public void setCloseDate(long closeDate) {
        this.mCloseDate = closeDate;
    }

    /**
     * The contact date is stored in seconds, while Date expects milliseconds.
     */
    public Date getContactDateTime() {
        return new Date(mContactDate * 1000);
    }

    public long getAssignDate() {
        return mAssignDate;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public BookingRoute getRoute() {
        return mRoute;
    }

    public boolean getReload() {
        return mReload;
    }

    public void setReloaded(boolean reload) {
        mReload = reload;
    }

    public Sms getSms() {
        return mSms;
    }

    public int getPriority() {
        return mPriority;
    }

    public boolean getStatusAlert() {
        return mStatusAlert;
    }

    public String getNotice() {
        return mNotice;
    }

    public String getPaymentNotice() {
        return mPaymentNotice;
    }

    public String getPickupDateFormatted() {
        return mPickupDateFormatted;
    }

    public String getNumber() {
        return mNumber;
    }

    public BookingConfig getConfig() {
        return mConfig;
    }

    public void setPaymentTypeInternal(String paymentType) {
        mPaymentType = paymentType;
    }

    public String getPaymentType() {
        return mPaymentType;
    }

    public String getCurrentPaymentType() {
        // The local override from setPayment takes priority; once it is cleared, the payload's
        // payment type is used.
        return mCurrentPaymentType != null ? mCurrentPaymentType : mPaymentType;
    }

    public boolean isInvoicePayment() {
        // Compared without regard to letter case against the invoice value; a null type gives
        // false.
        return getCurrentPaymentType() != null && getCurrentPaymentType().equalsIgnoreCase(PaymentType.INVOICE.getValue());
    }

    public boolean getPaymentProcess() {
        return mPaymentProcess;
    }

    public boolean getPaymentPrepaid() {
        return mPaymentPrepaid;
    }

    public boolean getMeterEnabled() {
        // The meter counts as enabled only if the config says Enabled, a payment with a tariff is
        // attached and the booking is not prepaid.
        return
                mConfig.getMeterEnabled() == MeterEnabled.Enabled &&
                        mPayment != null &&
                        mPayment.getTariff() != null &&
                        !getPaymentPrepaid();
    }

    /*
    Meter might be enabled but we might decide to ignore it for this booking
     */
    public boolean isMeterUsed() {
        // Also requires the config's ignore-meter-type flag to be false.
        return this.getMeterEnabled() && !mConfig.getIgnoreMeterType();
    }

    public boolean getMeterBackgroundEnabled() {
        // Background mode needs only the Background config value and a tariff; unlike
        // getMeterEnabled, it does not check prepaid.
        return
                mConfig.getMeterEnabled() == MeterEnabled.Background &&
                        mPayment != null &&
                        mPayment.getTariff() != null;
    }

    public boolean shouldStartEnabled() {
        // True if either the foreground or the background meter condition holds; config Enabled
        // and config Background cannot both be true.
        return this.getMeterEnabled() || this.getMeterBackgroundEnabled();
    }


    public int getPickupOrder() {
        return mPickupOrder;
    }

    public int getETA() {
        return mETA;
    }

    public double getSTCDistance() {
        return mSTCDistance;
    }

    public boolean getPrebooked() {
        return mPrebooked;
    }

    public long getBookedDate() {
        return mBookedDate;
    }

    /*
     * Returns, as a JSON array, the outgoing calls to this booking's user made since the booked date
     */
    public String getCallLogs(Context context) {
        // Without a user phone number there is nothing to match, so the method returns null rather
        // than an empty array.
        if (this.mUser == null || this.mUser.getPhone() == null || this.mUser.getPhone().length() == 0) {
            return null;
        }

        // The booked date is in seconds, while the call log's DATE column is in milliseconds.
        final long bookedTime = this.mBookedDate * 1000;
        // Strips leading zeros but keeps one character when the whole string is zeros: "07700"
        // becomes "7700" and "000" becomes "0". With the LIKE wildcards below, a local-format
        // number can then match a stored number that carries a country prefix.
        String phone = this.mUser.getPhone().replaceFirst("^0+(?!$)", "");
        // Filters to outgoing calls placed after the booked time whose number contains the trimmed
        // phone, using the provider's default order. Only the phone is bound as an argument; the
        // time and type are inlined as numbers.
        Cursor cursor = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI, null,
                CallLog.Calls.NUMBER + " LIKE ? AND " + CallLog.Calls.DATE + " > " + String.valueOf(bookedTime) + " AND " + CallLog.Calls.TYPE + " = " + CallLog.Calls.OUTGOING_TYPE,
                new String[]{"%" + phone + "%"},
                CallLog.Calls.DEFAULT_SORT_ORDER);

        JSONArray jsonArray = new JSONArray();

        // The provider can return a null cursor, so null is returned in that case as well.
        if (cursor == null) {
            return null;
        }

        while (cursor.moveToNext()) {
            long callDate = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
            long callDuration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
            int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
            JSONObject jsonItem = new JSONObject();
            try {
                // Each array entry has "t" (call start in seconds) and "d" (duration); a failed
                // put still adds the partly filled object.
                jsonItem.put("t", callDate / 1000); // In seconds
                jsonItem.put("d", callDuration); // Already in seconds
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonItem);
        }
        // Closed only after every row has been read; the cursor is not closed if an exception is
        // thrown in the loop.
        cursor.close();

        return jsonArray.toString();
    }

    public boolean getDropOff() {
        return mDropOff;
    }

    public void setArriveDate(long arriveDate) {
        mArriveDate = arriveDate;
    }

    public void setContactDate(long contactDate) {
        mContactDate = contactDate;
    }

    public void setPickupOrder(int pickupOrder) {
        this.mPickupOrder = pickupOrder;
    }

    public void ensureZone() {
        // A booking without BookingData has nothing to adjust, so the call does nothing.
        if (mData == null)
            return;

        mData.ensureZone();
    }

    public boolean getForceSTC() {
        return mForceSTC;
    }

    public String getVehicleType() {
        return mVehicleType;
    }

    public boolean isAfterPOB() {
        // Because && binds tighter than ||, this is false only when the status is ENROUTE with
        // pickup order 1 or less, or ARRIVED with pickup order exactly 1. Any other status,
        // including null, gives true. For example, ENROUTE with order 2 gives true through the
        // final order > 1 test, and ARRIVED with order 0 gives true.
        return     !Status.ENROUTE.name().equalsIgnoreCase(this.getStatus())
                &&
                    (
                        ! Status.ARRIVED.name().equalsIgnoreCase(this.getStatus())
                        ||
                        this.getPickupOrder() !=1
                    )
                ||
                    Status.DROPPINGOFF.name().equalsIgnoreCase(this.getStatus())
                    ||
                    this.getPickupOrder() >1 ;
    }

    public enum Status {
        NEW,
        ASSIGN,
        PAUSE,
        PAUSED,
        ENROUTE,
        ARRIVED,
        MADECONTACT,
        DROPPINGOFF,
        NOSHOW,
        CUSTOMER_CANCELLED,
        DRIVER_CANCELLED,
        DISPATCH_CANCELLED,
        COMPLETE,
        COMPLETED,
        BACKTOBASE,
        TRANSFERRED,
        FOLLOWON,
        WAIT,
        BOOKED,
        ARCHIVE_CUSTOMER_CANCELLED;

        /**
         * valueOf needs an exact, case-sensitive constant name. Any unknown value, a lowercase
         * spelling such as "enroute", or null (whose exception is caught as well) maps to NEW.
         */
        public static Status fromValue(String value) {
            Status result;
            try {
                result = valueOf(value);
            } catch (Exception e) {
                result = NEW;
            }
            return result;
        }
    }

    public void clearCurrentPayment() {
        // After this call, getCurrentPaymentType falls back to the payload's payment type, and the
        // referrer name becomes null.
        mCurrentPaymentType = null;
        mReferrerId = null;
        mReferrerName = null;
    }

    public PubsubChannel getPubsubChannel() {
        return mPubsubChannel;
    }

    public int getSegment() {
        // Only a shared booking (two or more segments) with pickup order 2 or more has a non-zero
        // segment. Order 3 gives 2 while DROPPINGOFF and 1 otherwise; every other case gives 0.
        if (isShared() && mPickupOrder >= 2) {
            return Status.DROPPINGOFF.name().equalsIgnoreCase(this.getStatus())
                    ? mPickupOrder - 1
                    : mPickupOrder - 2;
        }

        return 0;
    }

    public boolean hasTariff() {
        return getPayment() != null && getPayment().getTariff() != null;
    }

    public boolean hasTariffName() {
        // Calls getPayment twice, relying on hasTariff to have checked for a null payment and
        // tariff first.
        return hasTariff() && getPayment().getTariff().getName() != null;
    }

    public BookingExtra[] getExtras() {
        return this.mExtras;
    }

    public void setExtras(BookingExtra[] extras) {
        this.mExtras = extras;
    }

    public JSONArray getExtrasJSON() {
        JSONArray jsonExtras = new JSONArray();
        // mExtras must be non-null here; it is null until an "extras" array is parsed or setExtras
        // is called.
        for (BookingExtra extra : this.mExtras) {
            jsonExtras.put(extra.toJSON());
        }

        return jsonExtras;
    }


    public BookingType getBookingType() {
        return this.mBookingType;
    }

    public String getReferrerId() {
        return mReferrerId;
    }

    public String getReferrerName() {
        return mReferrerName;
    }

    public String getExternalTripId() {
        return mExternalTripId;
    }

    public void setExternalTripId(String externalTripId) {
        this.mExternalTripId = externalTripId;
    }

    public int getSharedSegments() {
        return mSharedSegments;
    }

    public int getSharedPassengers() {
        return mSharedPassengers;
    }

    public boolean isShared() {
        // A booking counts as shared when its shared segment count is at least 2.
        return mSharedSegments >= 2;
    }

    public boolean isPrepaidCardAccount() {
        // Requires an invoice or card payment type (compared without regard to letter case) and an
        // account with a personal ID. One client-config flag must also be on together with its
        // matching ID check; the null checks come first, so the two helpers below never see a null
        // ID here.
        return  (PaymentType.INVOICE.getValue().equalsIgnoreCase(getCurrentPaymentType())
                || PaymentType.CARD.getValue().equalsIgnoreCase(getCurrentPaymentType()))
                && (getAccount() != null
                && getAccount().getPersonalID() != null
                && ((ClientConfig.getInstance().isCardOneEnabled() && isCardOneAccount())
                || (ClientConfig.getInstance().getMJMEnabled() && isMJMAccount())));
    }

    public boolean isCardOneAccount() {
        // Lower-cases the personal ID and checks for the substring; the account and its personal
        // ID must be non-null.
        return getAccount().getPersonalID().toLowerCase().contains("cardone");
    }

    public boolean isMJMAccount() {
        // Same substring test as isCardOneAccount with a different marker; the account and its
        // personal ID must be non-null.
        return getAccount().getPersonalID().toLowerCase().contains("mjm_");
    }

    public Location getArrivedLocation() {
        return this.mArrivedLocation;
    }

    public void setArrivedLocation(final Location arrivedLoc) {
        this.mArrivedLocation = arrivedLoc;
    }
}
