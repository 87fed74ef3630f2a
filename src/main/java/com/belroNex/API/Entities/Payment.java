package com.belroNex.API.Entities;

import com.belroNex.API.Entities.enums.DiscountType;
import com.belroNex.API.Entities.enums.PaymentStatus;
import com.belroNex.API.Entities.enums.TipType;

import org.json.JSONException;
import org.json.JSONObject;

/** Class representing account priced booking API entity. **/
public class Payment extends Entity {
    /** Booking id. **/
    private int mBookingID;
    /** True if paid, false if not. **/
    private boolean mPaid;
    /** Experimental. Payment date. **/
    private long mPaymentDate;
    /** Experimental. True if payment required. **/
    private boolean mRequiresPayment;
    /** Experimental. True if payment fare amount required. **/
    private boolean mRequiresFareAmount;
    /** Cost amount after all discounts for account. **/
    private double mCost;
    /** Cost amount after discounts for account. **/
    private double mPrice;
    /** The cost of all extras for the booking. **/
    private double mExtras;
    /** The tolls cost for the booking. **/
    private double mTolls;
    /** The tip amount for the booking if applicable. **/
    private double mTip;
    /** Type of tip value: ABSOLUTE (cash amount) or RELATIVE (percentage) **/
    private TipType mTipType;
    /** Experimental. True if tip is fixed value.  **/
    private boolean mFixed;
    /** True if is received from voucher payment. **/
    private boolean mVoucherReceived;
    /** Experimental. Booking cost. **/
    private double mTotal;
    /** Experimental. Waiting time. **/
    private int mWaiting;
    /** Experimental. Waiting times price. **/
    private double mWaitingPrice;
    /** The number of passengers on the booking including the booker. **/
    private int mPassengers;
    /** Experimental. Payment discount price type. **/
    private DiscountType mDiscountPriceType;
    /** Experimental. Payment discount cost type. **/
    private DiscountType mDiscountCostType;
    /** Experimental. Payment summary. **/
    private String mSummary;
    /** Experimental. Payment tariff. **/
    private Tariff mTariff;
    /** Experimental. Payment switch tariff. **/
    private Tariff mBackupTariff;
    /** Experimental. Payment discount cost. **/
    private double mDiscountCost;
    /** Experimental. Payment discount price. **/
    private double mDiscountPrice;
    /** Experimental. Payment driver collects value. **/
    private double mDriverCollects;
    /** Experimental. Payment authentication code. **/
    private String mAuthCode;
    /** Experimental. Payment service charge. **/
    private double mServiceCharge;
    /** Experimental. Charged distance. **/
    private double mDistance;
    /** Experimental. Payment status. **/
    private PaymentStatus mStatus;
    /** Balance value **/
    private double mBalance;
    /** Paid amount **/
    private double mPaidAmount;

    /**
     * Parses one payment. A missing booking_id gives 0 here.
     */
    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        super.fromJSONObject(json);
        if (json.keys() != null) {
            this.mBookingID = json.has("booking_id") ? json.optInt("booking_id") : 0;

            // Paid, fixed and the other flags below are true only for "1" or "true" in any case.
            this.mPaid = json.has("paid") && (json.optString("paid").equals("1") || json.optString("paid").compareToIgnoreCase("true") == 0) ? true : false;

            this.mFixed = json.has("fixed") && (json.optString("fixed").equals("1") || json.optString("fixed").compareToIgnoreCase("true") == 0) ? true : false;

            // The cost comes from meter and the price from account_meter, not from keys named cost
            // or price.
            this.mCost = json.has("meter") ? json.optDouble("meter") : 0.00;

            this.mPrice = json.has("account_meter") ? json.optDouble("account_meter") : 0.00;

            this.mExtras = json.has("extras") ? json.optDouble("extras") : 0.00;

            this.mTolls = json.has("tolls") ? json.optDouble("tolls") : 0.00;

            // The tip is read as a plain number whatever tip_type says.
            this.mTip = json.has("tip") ? json.optDouble("tip") : 0.00;
            // TipType.valueOf needs the exact constant name, case included. It throws
            // IllegalArgumentException for any other text, and that is not caught here, unlike
            // status below.
            this.mTipType = json.has("tip_type") ? TipType.valueOf(json.optString("tip_type")) : TipType.ABSOLUTE;

            this.mVoucherReceived = json.has("voucher_received") && (json.optString("voucher_received").equals("1") ||json.optString("voucher_received").compareToIgnoreCase("true") == 0) ? true : false;

            this.mWaiting = json.has("waiting") ? json.optInt("waiting") : 0;

            this.mWaitingPrice = json.has("waiting_price") ? json.optDouble("waiting_price") : 0.00;

            // A missing passengers key means one passenger, matching clearObject.
            this.mPassengers = json.has("passengers") ? json.optInt("passengers") : 1;

            this.mRequiresPayment = json.has("requires_payment") && (json.optString("requires_payment").equals("1") || json.optString("requires_payment").compareToIgnoreCase("true") == 0) ? true : false;

            this.mRequiresFareAmount = json.has("requires_fare_amount") && (json.optString("requires_fare_amount").equals("1") || json.optString("requires_fare_amount").compareToIgnoreCase("true") == 0) ? true : false;

            // The same valueOf rule applies as for tip_type. A missing key means PERCENTAGE.
            this.mDiscountPriceType = json.has("discount_price_type") ? DiscountType.valueOf(json.optString("discount_price_type")) : DiscountType.PERCENTAGE;
            this.mDiscountCostType = json.has("discount_cost_type") ? DiscountType.valueOf(json.optString("discount_cost_type")) : DiscountType.PERCENTAGE;

            this.mTotal = json.has("total") ? json.optDouble("total") : 0.00;

            this.mSummary = json.has("summary") ? json.optString("summary") : null;

            // The payment date is read from the processed key.
            this.mPaymentDate = json.has("processed") ? json.optLong("processed") : 0;

            this.mDriverCollects = json.has("driver_collects") ? json.optDouble("driver_collects") : 0.00;

            // A tariff is set only when its key is present; otherwise it stays null.
            // switch_tariff fills the backup tariff.
            if (json.has("tariff")) {
                mTariff = new Tariff();
                mTariff.fromJSONObject(json.getJSONObject("tariff"));
            }

            if (json.has("switch_tariff")) {
                mBackupTariff = new Tariff();
                mBackupTariff.fromJSONObject(json.getJSONObject("switch_tariff"));
            }

            this.mDiscountCost = json.has("discount_cost") ? json.optDouble("discount_cost") : 0.00;

            this.mDiscountPrice = json.has("discount_price") ? json.optDouble("discount_price") : 0.00;

            this.mAuthCode = json.has("authcode") ? json.optString("authcode") : null;

            this.mServiceCharge = json.has("service_charge") ? json.optDouble("service_charge") : 0.00;

            // The charged distance is read from distance_charged.
            this.mDistance = json.has("distance_charged") ? json.optDouble("distance_charged") : 0.00;

            // Status starts as NEW and changes only when the text names a constant exactly. An
            // unknown name prints the stack trace and keeps NEW.
            this.mStatus = PaymentStatus.NEW;
            if (json.has("status")){
                try {
                    this.mStatus = PaymentStatus.valueOf(json.optString("status"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            this.mBalance = json.has("balance") ? json.optDouble("balance") : 0.00;

            this.mPaidAmount = json.has("paid_amount") ? json.optDouble("paid_amount") : 0.00;
        }
    }
    @Override
    protected void clearObject() {
        super.clearObject();
        // Unlike parsing, which falls back to 0, a cleared booking id is -1.
        mBookingID = -1;
        mPaid = false;
        mPrice = 0.00;
        mFixed = false;
        mCost = 0.00;
        mExtras = 0.00;
        mTolls = 0.00;
        mTip = 0.00;
        mTipType = TipType.ABSOLUTE;
        mVoucherReceived = false;
        mWaiting = 0;
        mWaitingPrice = 0.00;
        mPassengers = 1;
        mRequiresPayment = false;
        mRequiresFareAmount = false;
        mDiscountPriceType = DiscountType.PERCENTAGE;
        mDiscountCostType = DiscountType.PERCENTAGE;
        mTotal = 0.00;
        mSummary = null;
        mDiscountCost = 0.00;
        mDiscountPrice = 0.00;
        mDriverCollects = 0.00;
        mServiceCharge = 0.00;
        mBalance = 0.00;
        mPaidAmount = 0.00;
        mPaymentDate = 0;
        mAuthCode = null;
        mDistance = 0.00;
        mStatus = PaymentStatus.NEW;
        mTariff = null;
        mBackupTariff = null;
    }
    /**
     * Booking id.
     *      @return Booking id.
     */
    public int getBookingID() { return this.mBookingID; }
    /**
     * True if paid, false if not.
     *      @return True if paid, false if not.
     */
    public boolean getPaid() { return  this.mPaid; }
    /**
     * Cost amount after discounts for account.
     *      @return Cost amount after discounts for account.
     */
    public double getPrice() { return  this.mPrice; }
    /**
     * Experimental. True if tip is fixed value.
     *      @return True if tip is fixed value.
     */
    public boolean getFixed() { return this.mFixed; }
    /**
     * The cost of all extras for the booking.
     *      @return The cost of all extras for the booking.
     */
    public double getExtras() { return  this.mExtras; }
    /**
     * The tolls cost for the booking.
     *      @return The tolls cost for the booking.
     */
    public double getTolls() { return  this.mTolls; }
    /**
     * The tip amount for the booking if applicable. Absolute amount.
     *      @return The tip amount for the booking if applicable. Absolute amount.
     *      @param total Total cost without tip.
     */
    public double getTipValue(double total) {
        // An ABSOLUTE tip is already the amount. A PERCENTAGE tip is a percentage of total,
        // rounded to hundredths with the configured rounding. Example: total 20.00 and tip 15
        // give 3.00 / 0.01 = 300, which is rounded and then multiplied by 0.01 to give 3.00.
        if (mTipType == TipType.ABSOLUTE)
            return mTip;
        return ClientConfig.getInstance().getRounding().round((total * mTip / 100.00) / 0.01) * 0.01;
    }

    /**
     * The tip amount for the booking if applicable.
     *      @return The tip amount for the booking if applicable.
     */
    public double getTip() {
        // Returns the raw tip as parsed, without the percentage calculation of getTipValue.
        return mTip;
    }

    /**
     * Type of tip value: ABSOLUTE (cash amount) or RELATIVE (percentage)
     *      @return Type of tip value.
     */
    public TipType getTipType() {
        return mTipType;
    }

    /**
     * True if is received from voucher payment.
     *      @return True if is received from voucher payment.
     */
    public boolean getVoucherReceived() { return this.mVoucherReceived; }
    /**
     * Experimental. Waiting time.
     *      @return Waiting time.
     */
    public int getWaiting() {
        return mWaiting;
    }
    /**
     * The number of passengers on the booking including the booker.
     *      @return The number of passengers on the booking including the booker.
     */
    public int getPassengers() { return this.mPassengers; }

    /**
     * Experimental. True if payment required.
     *      @return True if payment required.
     */
    public boolean getRequiresPayment() { return this.mRequiresPayment; }

    /**
     * Experimental. True if payment fare amount required.
     *      @return True if payment fare amount required.
     */
    public boolean getRequiresFareAmount() { return this.mRequiresFareAmount; }

    /**
     * Experimental. Payment discount price type.
     *      @return Payment discount price type.
     */
    public DiscountType getDiscountPriceType() {
        return this.mDiscountPriceType;
    }

    /**
     * Experimental. Payment discount cost type.
     *      @return Payment discount cost type.
     */
    public DiscountType getDiscountCostType() {
        return this.mDiscountCostType;
    }

    /**
     * Experimental. Payment summary.
     *      @return Experimental. Payment summary.
     */
    public String getSummary() {
        return this.mSummary;
    }
    /**
     * Experimental. Booking cost.
     *      @return Experimental. Booking cost.
     */
    public double getTotal() { return this.mTotal; }

    /**
     * Experimental. Payment tariff.
     *      @return Experimental. Payment tariff.
     */
    public Tariff getTariff() { return this.mTariff; }

    /**
     * Experimental. Payment switch tariff.
     *      @return Experimental. Payment switch tariff.
     */
    public Tariff getBackupTariff() { return this.mBackupTariff; }

    /**
     * Experimental. Payment discount cost.
     *      @return Experimental. Payment discount cost.
     */
    public double getDiscountCost() {
        return this.mDiscountCost;
    }

    /**
     * Experimental. Payment discount price.
     *      @return Experimental. Payment discount price.
     */
    public double getDiscountPrice() {
        return this.mDiscountPrice;
    }

    /**
     * Cost amount after discounts for account.
     *      @return Cost amount after discounts for account.
     */
    public double getCost() {
        // Comes from the meter key.
        return mCost;
    }

    /**
     * Experimental. Waiting times price.
     *      @return Experimental. Waiting times price.
     */
    public double getWaitingPrice() {
        return mWaitingPrice;
    }

    /**
     * Experimental. Payment date.
     *      @return Experimental. Payment date.
     */
    public long getPaymentDate() {
        return mPaymentDate;
    }

    /**
     * Experimental. Payment authentication code.
     *      @return Experimental. Payment authentication code.
     */
    public String getAuthCode() {
        return mAuthCode;
    }

    /**
     * Experimental. Payment driver collects value.
     *      @return Experimental. Payment driver collects value.
     */
    public double getDriverCollects() {
        return mDriverCollects;
    }

    /**
     * Experimental. Payment service charge.
     *      @return Experimental. Payment service charge.
     */
    public double getServiceCharge() {
        return mServiceCharge;
    }

    /**
     * Experimental. Charged distance.
     *      @return Experimental. Charged distance.
     */
    public double getDistance() {
        return mDistance;
    }

    /**
     * Experimental. Payment status.
     *      @return Experimental. Payment status.
     */
    public PaymentStatus getStatus() {
        return mStatus;
    }

    /**
     * Balance value.
     *      @return Balance value.
     */
    public double getBalance() {
        return mBalance;
    }

    /**
     * Paid amount.
     *      @return Paid amount.
     */
    public double getPaidAmount() {
        return mPaidAmount;
    }
}
