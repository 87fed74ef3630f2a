/*
 * Holds per-booking settings for navigation, the payment items to capture, signatures, metering,
 * wait-time charges, display choices, referrers and extras, and fills them from a JSON object in
 * fromJSONObject. For almost every key the JSON value wins, and an absent key falls back to the
 * matching getter on ClientConfig.getInstance().getBooking(). That global object must therefore
 * exist before any instance with missing keys is parsed. The mUseGlobal flag, fixed at
 * construction, decides whether eight capture flags inherit global values or default to false.
 * clearObject resets the parsed fields, and the getters return the stored values as they are.
 */
package com.belroNex.API.Entities;

import com.belroNex.API.Entities.enums.DisplayMileageType;
import com.belroNex.API.Entities.enums.DisplayType;
import com.belroNex.API.Entities.enums.MeterEnabled;
import com.belroNex.API.Entities.enums.RequireDriverSignature;
import com.belroNex.API.Entities.enums.RequireSignature;
import com.belroNex.API.Entities.enums.SignatureDisplayType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both fromJSONObject and clearObject call the Entity version first, so the parent's own state is
 * handled before the fields declared here.
 */
public class BookingConfig extends Entity {
	/**
	 * The three sat-nav fields have no global fallback: an absent key gives 0 or null.
	 */
	private int mSatNavSource;
	private String mSatNavQuery;
	private String mSatNavUri;
	private boolean mCaptureFare = false;
	private boolean mCaptureMileage = false;
	private boolean mCaptureTip = false;
	private boolean mCaptureToll = false;
	private boolean mCaptureParking = false;
	private boolean mCaptureExtras = false;
	private boolean mCapturePPL = false;
	/**
	 * Capture wait, payment voucher and force payment summary are read as integers with optInt,
	 * not as flags, so any whole number is kept as given.
	 */
	private int mCaptureWait = 0;
	private int mPaymentVoucher = 0;
	private boolean mSwitchAvailable = false;
	private boolean mSwitchCashToAccount = false;
	private boolean mVoucherValidation = false;
	private boolean mPaymentComment = false;
	private boolean mChangeDestination = false;
	private RequireSignature mRequireSignature = RequireSignature.No;
	private RequireDriverSignature mRequireDriverSignature = RequireDriverSignature.No;
	private SignatureDisplayType mRequireSignatureLabel = SignatureDisplayType.No;
	private boolean mCaptureEmail = false;
	private MeterEnabled mMeterEnabled = MeterEnabled.Disabled;
	private int mPOBWaitTimeFree = 0;
	private int mWaitTimeFree = 0;
	private boolean mExcludeWaitTimeCharge = false;
	/**
	 * After parsing, the cost and price below are never NaN, because fromJSONObject replaces NaN
	 * with 0.
	 */
	private double mWaitTimeCost = 0;
	private double mWaitTimePrice = 0;
	private boolean mExtrasCommentRequired = false;
	private DisplayType mDisplayType = DisplayType.Price;
	private DisplayMileageType mDisplayMileageType = DisplayMileageType.ACTUAL;
	private int mMeterStraightLineDistance = 0;
	private int mMeterStraightLineDeviation = 0;
	private boolean mShowTicket = false;
	private int mForcePaymentSummary = 0;
	/**
	 * Both hide settings are null until fromJSONObject or clearObject runs; each of those sets
	 * HideValues.none when no value is present.
	 */
	private HideValues mHideDestination;
	private HideValues mHidePrice;
	/**
	 * fromJSONObject leaves this field unchanged when the key is absent, so it stays null or keeps
	 * an array from an earlier parse.
	 */
	private BookingReferrer[] mBookingReferrals;
	/**
	 * This can hold the array returned by the global config's getExtras when the JSON supplies no
	 * extras.
	 */
	private Extra[] mExtras;
	private double mSurcharges;
	private boolean mIgnoreMeterType;
	private boolean mSmsPayments;
	/**
	 * clearObject does not touch this field, so the constructor's choice survives clears and later
	 * parses.
	 */
	private boolean mUseGlobal = true;

	public BookingConfig() {
		super();
	}

	/**
	 * With false, fare, mileage, tip, toll, parking, extras, PPL and email capture become false
	 * for absent keys instead of copying the global booking settings.
	 */
	public BookingConfig(boolean useGlobal) {
		super();
		mUseGlobal = useGlobal;
	}

	@Override
	public void fromJSONObject(JSONObject jsonObject) throws JSONException {
		// The parent reads its keys first; if the early return below fires, every field declared
		// here keeps its current value.
		super.fromJSONObject(jsonObject);
		if (jsonObject.keys() == null)
			return;

		// optInt turns a non-numeric value into 0, so "abc" gives the same result as an absent
		// key.
		mSatNavSource = jsonObject.has("satnav_source") ? jsonObject
				.optInt("satnav_source") : 
					0;
		mSatNavQuery = jsonObject.has("satnav_query") ? jsonObject
				.optString("satnav_query") : null;
		mSatNavUri = jsonObject.has("satnav_uri") ? jsonObject
				.optString("satnav_uri") : null;
		// The fallback is read from the global config at parse time; later changes to the global
		// config do not reach this instance unless it is parsed again.
		mCaptureWait = jsonObject.has("capture_wait") ? jsonObject
				.optInt("capture_wait") : ClientConfig.getInstance()
				.getBooking().getCaptureWait();
		mPaymentVoucher = jsonObject.has("payment_voucher") ? jsonObject
				.optInt("payment_voucher") : ClientConfig.getInstance()
				.getBooking().getPaymentVoucher();
		// A value counts as true only when its string form is "1" or "true" in any letter case:
		// JSON true, "TRUE" and 1 give true, while "yes", "0", 2 and "" give false. The same rule
		// applies to every flag below.
		mSwitchAvailable = jsonObject.has("switch_available") ? 
				(jsonObject.optString("switch_available").equals("1")
						|| jsonObject.optString("switch_available")
								.compareToIgnoreCase("true") == 0) : 
					ClientConfig.getInstance()
				.getBooking().getSwitchAvailable();
		mSwitchCashToAccount =  jsonObject.has("switch_cash_to_account") ? 
				(jsonObject.optString("switch_cash_to_account").equals("1")
						|| jsonObject.optString("switch_cash_to_account")
						.compareToIgnoreCase("true") == 0) : 
				ClientConfig.getInstance()
				.getBooking().getSwitchCashToAccount();
		// From here through mCapturePPL, and again for mCaptureEmail, an absent key with
		// mUseGlobal false yields false rather than the global value.
		mCaptureFare = jsonObject.has("capture_fare") ? 
				(jsonObject.optString("capture_fare").equals("1")
						|| jsonObject.optString("capture_fare")
								.compareToIgnoreCase("true") == 0) :
					mUseGlobal ? ClientConfig.getInstance().getBooking().
							getCaptureFare() : false;
		mCaptureMileage = jsonObject.has("capture_mileage") ? 
				(jsonObject.optString("capture_mileage").equals("1")
						|| jsonObject.optString("capture_mileage")
								.compareToIgnoreCase("true") == 0) :
					mUseGlobal ? ClientConfig.getInstance().getBooking().
							getCaptureMileage() : false;
		mCaptureTip = jsonObject.has("capture_tip") ? 
				(jsonObject.optString("capture_tip").equals("1")
						|| jsonObject.optString("capture_tip")
								.compareToIgnoreCase("true") == 0) :
					mUseGlobal ? ClientConfig.getInstance().getBooking().
							getCaptureTip() : false;
		mCaptureToll = jsonObject.has("capture_toll") ? 
				(jsonObject.optString("capture_toll").equals("1")
						|| jsonObject.optString("capture_toll")
								.compareToIgnoreCase("true") == 0) :
					mUseGlobal ? ClientConfig.getInstance().getBooking().
							getCaptureToll() : false;
		mCaptureParking = jsonObject.has("capture_parking") ? 
				(jsonObject.optString("capture_parking").equals("1")
						|| jsonObject.optString("capture_parking")
								.compareToIgnoreCase("true") == 0) :
					mUseGlobal ? ClientConfig.getInstance().getBooking().
							getCaptureParking() : false;
		mCaptureExtras = jsonObject.has("capture_extras") ? 
				(jsonObject.optString("capture_extras").equals("1")
						|| jsonObject.optString("capture_extras")
								.compareToIgnoreCase("true") == 0) :
					mUseGlobal ? ClientConfig.getInstance().getBooking().
							getCaptureExtras() : false;
		mCapturePPL = jsonObject.has("capture_ppl") ? 
				(jsonObject.optString("capture_ppl").equals("1")
						|| jsonObject.optString("capture_ppl")
								.compareToIgnoreCase("true") == 0) :
					mUseGlobal ? ClientConfig.getInstance().getBooking().
							getCapturePPL() : false;
		// Voucher validation, payment comment and change destination always fall back to the
		// global value, whatever mUseGlobal is.
		mVoucherValidation = jsonObject.has("voucher_validation") ? 
				(jsonObject.optString("voucher_validation").equals("1")
						|| jsonObject.optString("voucher_validation")
								.compareToIgnoreCase("true") == 0) :
				ClientConfig.getInstance().getBooking().getVoucherValidation();
		mPaymentComment = jsonObject.has("payment_comment") ? 
				(jsonObject.optString("payment_comment").equals("1")
						|| jsonObject.optString("payment_comment")
								.compareToIgnoreCase("true") == 0) :
				ClientConfig.getInstance().getBooking().getPaymentComment();
		mChangeDestination = jsonObject.has("change_destination") ? 
				(jsonObject.optString("change_destination").equals("1")
						|| jsonObject.optString("change_destination")
						.compareToIgnoreCase("true") == 0) :
				ClientConfig.getInstance().getBooking().getChangeDestination();
		
		// The integer goes through the enum's getFromOrdinal. A non-numeric value reaches it as 0
		// because of optInt, just as "abc" does above.
		mRequireSignature = jsonObject.has("require_signature") ? 
				RequireSignature.getFromOrdinal(jsonObject.optInt("require_signature")) :
				ClientConfig.getInstance().getBooking().getRequireSignature();
	    // The signature label is parsed separately from the signature requirement, so the JSON can
	    // set one and inherit the other.
	    mRequireSignatureLabel = jsonObject.has("require_signature_label") ?
	    		SignatureDisplayType.getFromOrdinal(jsonObject.optInt("require_signature_label")) :
					ClientConfig.getInstance().getBooking().getRequireSignatureLabel();
	    mRequireDriverSignature = jsonObject.has("require_driver_signature") ?
	    		RequireDriverSignature.getFromOrdinal(jsonObject.optInt("require_driver_signature")) :
	    			ClientConfig.getInstance().getBooking().getRequireDriverSignature();
	    mCaptureEmail = jsonObject.has("capture_email") ? 
				(jsonObject.optString("capture_email").equals("1")
						|| jsonObject.optString("capture_email")
								.compareToIgnoreCase("true") == 0) :
				mUseGlobal ? ClientConfig.getInstance().getBooking().
				getCaptureEmail() : false;
				
				// The meter mode follows the same ordinal-to-enum pattern, with the global setting
				// used for an absent key.
				mMeterEnabled = jsonObject.has("meter_enabled") ?
						MeterEnabled.getFromOrdinal(jsonObject.optInt("meter_enabled")) :
						ClientConfig.getInstance().getBooking().getMeterEnabled();
				
				// Free wait times are stored as read; nothing here checks that they are
				// non-negative.
				mPOBWaitTimeFree = jsonObject.has("pob_wait_time_free") ? jsonObject.optInt("pob_wait_time_free") : 
					ClientConfig.getInstance().getBooking().getPOBWaitTimeFree();
				mWaitTimeFree = jsonObject.has("wait_time_free") ? jsonObject.optInt("wait_time_free") : 
					ClientConfig.getInstance().getBooking().getWaitTimeFree();
				mExcludeWaitTimeCharge = jsonObject.has("exclude_wait_time_charge") ? (jsonObject.optString("exclude_wait_time_charge").equals("1")
						|| jsonObject.optString("exclude_wait_time_charge")
						.compareToIgnoreCase("true") == 0) :
							ClientConfig.getInstance().getBooking().getExcludeWaitTimeCharge();
				// Cost and price are read as doubles, so fractional values such as 0.25 are kept.
				mWaitTimeCost = jsonObject.has("wait_time_cost") ? jsonObject.optDouble("wait_time_cost") : 
					ClientConfig.getInstance().getBooking().getWaitTimeCost();
				// optDouble returns NaN for a value that cannot be read as a number, for example
				// "n/a", so the cost is forced to 0 here. A NaN coming from the global config is
				// reset the same way.
				if (Double.isNaN(mWaitTimeCost))
					mWaitTimeCost = 0;
				mWaitTimePrice = jsonObject.has("wait_time_price") ? jsonObject.optDouble("wait_time_price") : 
					ClientConfig.getInstance().getBooking().getWaitTimePrice();
				// The same reset applies to the price: "free" gives NaN from optDouble and becomes
				// 0.
				if (Double.isNaN(mWaitTimePrice))
					mWaitTimePrice = 0;
				mExtrasCommentRequired =  jsonObject.has("extras_comment_required") ? (jsonObject.optString("extras_comment_required").equals("1")
						|| jsonObject.optString("extras_comment_required")
						.compareToIgnoreCase("true") == 0) :
						ClientConfig.getInstance().getBooking().getExtrasCommentRequired();
				mDisplayType = jsonObject.has("display_type") ? 
						DisplayType.getFromOrdinal(jsonObject.optInt("display_type")) :
							ClientConfig.getInstance().getBooking().getDisplayType();
				mDisplayMileageType = jsonObject.has("display_mileage_type") ? 
						DisplayMileageType.getFromOrdinal(jsonObject.optInt("display_mileage_type")) :
							ClientConfig.getInstance().getBooking().getDisplayMileageType();
				mMeterStraightLineDistance = jsonObject.has("meter_sl_distance") ? jsonObject.optInt("meter_sl_distance") : 
					ClientConfig.getInstance().getBooking().getMeterStraightLineDistance();
				mMeterStraightLineDeviation = jsonObject.has("meter_sl_deviation") ? jsonObject.optInt("meter_sl_deviation") : 
					ClientConfig.getInstance().getBooking().getMeterStraightLineDeviation();
				// The ticket flag is read from the key ticket_placeholder, which does not match
				// the field name.
				mShowTicket = jsonObject.has("ticket_placeholder") ? 
						(jsonObject.optString("ticket_placeholder").equals("1")
								|| jsonObject.optString("ticket_placeholder")
										.compareToIgnoreCase("true") == 0) :
						ClientConfig.getInstance().getBooking().getShowTicket();
				mForcePaymentSummary = jsonObject.has("force_payment_summary") ? 
						jsonObject.optInt("force_payment_summary") :
							ClientConfig.getInstance().getBooking().getForcePaymentSummary();
				// Hide settings never use the global config: an absent key gives HideValues.none.
				mHideDestination = jsonObject.has("hide_destination") ?
						HideValues.getFromOrdinal(jsonObject.optInt("hide_destination")) : HideValues.none;
				mHidePrice = jsonObject.has("hide_price") ? 
						HideValues.getFromOrdinal(jsonObject.optInt("hide_price")) : HideValues.none;
						
						// getJSONArray throws JSONException when the key holds something other
						// than an array. That aborts the parse and leaves every later field with
						// its old value.
						JSONArray bookingReferrers = jsonObject.has("booking_referrers") ?
								jsonObject.getJSONArray("booking_referrers") : null;
						if (bookingReferrers != null) {
							// An empty JSON array gives a zero-length array here, not null and not
							// a global fallback.
							mBookingReferrals = new BookingReferrer[bookingReferrers.length()];
							for (int i = 0; i < bookingReferrers.length(); i++) {
								BookingReferrer aBookingReferral = new BookingReferrer();
								// Each element is parsed by a fresh BookingReferrer. getJSONObject
								// throws JSONException for an element that is not an object.
								aBookingReferral.fromJSONObject(bookingReferrers.getJSONObject(i));
								mBookingReferrals[i] = aBookingReferral;
							}
						}
						
						JSONArray theExtras = jsonObject.has("extras") ? jsonObject.getJSONArray("extras") : null;
						// An empty extras array is handled like an absent key, so [] yields the
						// global extras rather than an empty list.
						if (theExtras != null && theExtras.length() > 0) {
							mExtras = new Extra[theExtras.length()];
							for (int i=0; i < theExtras.length(); i++) {
								Extra aExtra = new Extra();
								// As with the referrers, a non-object element throws JSONException
								// and stops the rest of the parse.
								aExtra.fromJSONObject(theExtras.getJSONObject(i));
								mExtras[i] = aExtra;
							}
						}else
							mExtras = ClientConfig.getInstance().getBooking().getExtras();
						
						// Surcharges get no NaN check, unlike the wait-time values, so a
						// non-numeric "surcharges" value stays NaN.
						mSurcharges = jsonObject.has("surcharges")? jsonObject.optDouble("surcharges") :
							ClientConfig.getInstance().getBooking().getSurcharges();
						// Ignore-meter-type and SMS payments use the "1"-or-"true" rule and always
						// fall back to the global setting.
						mIgnoreMeterType = jsonObject.has("ignore_meter_type") ? (jsonObject.optString("ignore_meter_type").equals("1")
								|| jsonObject.optString("ignore_meter_type")
								.compareToIgnoreCase("true") == 0) :
								ClientConfig.getInstance().getBooking().getIgnoreMeterType();

						mSmsPayments =  jsonObject.has("sms_payments") ? (jsonObject.optString("sms_payments").equals("1")
								|| jsonObject.optString("sms_payments")
								.compareToIgnoreCase("true") == 0) :
								ClientConfig.getInstance().getBooking().getSmsPayments();

	}

	/**
	 * Clear all attributes.
	 */
	@Override
	protected void clearObject() {
		// The values set below match the field initializers, except the two hide settings, which
		// become HideValues.none instead of null.
		super.clearObject();
		mSatNavSource = 0;
		mSatNavQuery = null;
		mSatNavUri = null;
		mCaptureFare = false;
		mCaptureMileage = false;
		mCaptureTip = false;
		mCaptureToll = false;
		mCaptureParking = false;
		mCaptureExtras = false;
		mCapturePPL = false;
		mCaptureWait = 0;
		mPaymentVoucher = 0;
		mSwitchAvailable = false;
		mSwitchCashToAccount = false;
		mPaymentComment = false;
		mVoucherValidation = false;
		mChangeDestination = false;
		mRequireSignature = RequireSignature.No;
		mRequireSignatureLabel = SignatureDisplayType.No;
		mRequireDriverSignature = RequireDriverSignature.No;
		mCaptureEmail = false;
		mMeterEnabled = MeterEnabled.Disabled;
		mPOBWaitTimeFree = 0; 
		mWaitTimeFree = 0;
		mExcludeWaitTimeCharge = false;
		mWaitTimePrice = 0;
		mWaitTimeCost = 0;
		mExtrasCommentRequired = false;
		mDisplayType = DisplayType.Price;
		mDisplayMileageType = DisplayMileageType.ACTUAL;
		mMeterStraightLineDistance = 0;
		mMeterStraightLineDeviation = 0;
		mShowTicket = false;
		mForcePaymentSummary = 0;
		// Referrers and extras are reset to null rather than to empty arrays, so callers of their
		// getters must handle null.
		mBookingReferrals=null;
		mHideDestination = HideValues.none;
		mHidePrice = HideValues.none;
		mExtras=null;
		mSurcharges=0;
		mIgnoreMeterType=false;
		mSmsPayments=false;
	}

	/**
	 * @return the mSatNavSource
	 */
	public int getSatNavSource() {
		return mSatNavSource;
	}

	/**
	 * @return the mSatNavQuery
	 */
	public String getSatNavQuery() {
		return mSatNavQuery;
	}

	/**
	 * @return the mSatNavUri
	 */
	public String getSatNavUri() {
		return mSatNavUri;
	}

	/**
	 * @return the mCaptureFare
	 */
	public boolean getCaptureFare() {
		return mCaptureFare;
	}

	/**
	 * @return the mCaptureMileage
	 */
	public boolean getCaptureMileage() {
		return mCaptureMileage;
	}

	/**
	 * @return the mCaptureTip
	 */
	public boolean getCaptureTip() {
		return mCaptureTip;
	}

	/**
	 * @return the mCaptureToll
	 */
	public boolean getCaptureToll() {
		return mCaptureToll;
	}

	/**
	 * @return the mCaptureParking
	 */
	public boolean getCaptureParking() {
		return mCaptureParking;
	}

	/**
	 * @return the mCaptureExtras
	 */
	public boolean getCaptureExtras() {
		return mCaptureExtras;
	}

	/**
	 * @return the mCapturePPL
	 */
	public boolean getCapturePPL() {
		return mCapturePPL;
	}

	/**
	 * @return the mCaptureWait
	 */
	public int getCaptureWait() {
		return mCaptureWait;
	}

	/**
	 * @return the mPaymentVoucher
	 */
	public int getPaymentVoucher() {
		return mPaymentVoucher;
	}

	/**
	 * @return the mSwitchAvailable
	 */
	public boolean getSwitchAvailable() {
		return mSwitchAvailable;
	}

	/**
	 * @return the mSwitchCashToAccount
	 */
	public boolean getSwitchCashToAccount() {
		return mSwitchCashToAccount;
	}

	/**
	 * @return the mPaymentComment
	 */
	public boolean getPaymentComment() {
		return mPaymentComment;
	}

	/**
	 * @return the mVoucherValidation
	 */
	public boolean getVoucherValidation() {
		return mVoucherValidation;
	}

	/**
	 * @return the mChangeDestination
	 */
	public boolean getChangeDestination() {
		return mChangeDestination;
	}

	/**
	 * @return the mRequireSignature
	 */	
	public RequireSignature getRequireSignature() {
		return mRequireSignature;
	}

	/**
	 * @return the mRequireSignatureLabel
	 */	
	public SignatureDisplayType getRequireSignatureLabel() {
		return mRequireSignatureLabel;
	}

	/**
	 * @return the mRequireDriverSignature
	 */
	public RequireDriverSignature getRequireDriverSignature() {
		return mRequireDriverSignature;
	}

	/**
	 * @return the mCaptureEmail
	 */
	public boolean getCaptureEmail() {
		return mCaptureEmail;
	}

	/**
	 * @return the mMeterEnabled
	 */
	public MeterEnabled getMeterEnabled() {
		return mMeterEnabled;
	}

	/**
	 * @return the mWaitTimeFree
	 */
	public int getWaitTimeFree() {
		return mWaitTimeFree;
	}

	/**
	 * @return the mExcludeWaitTimeCharge
	 */
	public boolean getExcludeWaitTimeCharge() {
		return mExcludeWaitTimeCharge;
	}

	/**
	 * @return the mPOBWaitTimeFree
	 */
	public int getPOBWaitTimeFree() {
		return mPOBWaitTimeFree;
	}

	/**
	 * @return the mWaitTimePrice
	 */
	public double getWaitTimePrice() {
		return mWaitTimePrice;
	}

	/**
	 * @return the mWaitTimeCost
	 */
	public double getWaitTimeCost() {
		return mWaitTimeCost;
	}
	
	/**
	 * @return the mExtrasCommentRequired
	 */
	public boolean getExtrasCommentRequired() {
		return mExtrasCommentRequired;
	}

	/**
	 * @return the mDisplayType
	 */
	public DisplayType getDisplayType() {
		return mDisplayType;
	}

	/**
	 * @return the mDisplayMileageType
	 */
	public DisplayMileageType getDisplayMileageType() {
		return mDisplayMileageType;
	}


	/**
	 * @return the mMeterStraightLineDistance
	 */
	public int getMeterStraightLineDistance() {
		return mMeterStraightLineDistance;
	}

	/**
	 * @return the mMeterStraightLineDeviation
	 */
	public int getMeterStraightLineDeviation() {
		return mMeterStraightLineDeviation;
	}

	/**
	 * @return the mShowTicket
	 */
	public boolean getShowTicket() {
		return mShowTicket;
	}

	/**
	 * @return the mForcePaymentSummary
	 */
	public int getForcePaymentSummary() {
		return mForcePaymentSummary;
	}

	/**
	 * @return the mHideDestination
	 */
	public HideValues getHideDestination() {
		return mHideDestination;
	}

	/**
	 * @return the mHidePrice
	 */
	public HideValues getHidePrice() {
		return mHidePrice;
	}
	
	/**
	 * @return the mBookingReferrals
	 */
	public BookingReferrer[] getmBookingReferrals() {
		// Returns the stored array itself, so changing its elements changes this config. It may be
		// null after clearObject or when no referrers were ever parsed.
		return mBookingReferrals;
	}

	/**
	 * @return the mExtras
	 */
	public Extra[] getExtras() {
		// Returns the stored array, which may be the global config's array. It is null after
		// clearObject unless a later parse supplied extras.
		return mExtras;
	}

	/**
	 * @return the mSurcharges
	 */
	public double getSurcharges() {
		// This can be NaN when the JSON held a non-numeric surcharges value, so arithmetic on it
		// should check for that.
		return mSurcharges;
	}

	/**
	 * True only from a "1" or "true" value in the JSON, or when the key was absent and the global
	 * setting was true.
	 */
	public boolean getIgnoreMeterType() {
		return mIgnoreMeterType;
	}
	
	/**
	 * Follows the same rule as getIgnoreMeterType, using the sms_payments key and the global SMS
	 * payments setting.
	 */
	public boolean getSmsPayments() {
		return mSmsPayments;
	}
}
