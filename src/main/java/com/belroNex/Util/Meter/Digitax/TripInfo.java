/*
 * Holds one trip's amounts and card details, read from fixed positions in the text the meter
 * sends, and converts them to belroNexMeterData. from fills only the fields its string is long
 * enough for, then derives mFare from mTotal minus surcharge, tip, tolls and extras; fromExtended
 * reads a different layout. Builder produces an instance, and equals compares the trip number and
 * ten amounts so callers can tell whether a newly built trip differs. Numeric fields go through
 * parseInt, which turns missing or unparsable text into 0.
 */
package com.belroNex.Util.Meter.Digitax;

import com.belroNex.API.PaymentType;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.StringUtils;

public class TripInfo {

    private int mFare;
    private int mExtras;
    private int mDistance;
    private int mWaiting;
    private int mTaxes;
    private int mTip;
    private int mTolls;
    private int mSurcharge;
    private int mTotal;
    private int mPassangers;
    private PaymentType mPaymentType;
    private String mTripNumber;
    private String mCardNumber;
    private String mCardAuthCode;

    /**
     * Only fare, extras, distance, waiting, taxes, tolls, passengers and trip number come from the
     * builder; tip, surcharge, total, payment type and card fields start at 0 or null.
     */
    private TripInfo(Builder builder) {
        mFare = builder.mFare;
        mExtras = builder.mExtras;
        mDistance = builder.mDistance;
        mWaiting = builder.mWaiting;
        mTaxes = builder.mTaxes;
        mTolls = builder.mTolls;
        mPassangers = builder.mPassangers;
        mTripNumber = builder.mTripNumber;
    }

    public static class Builder {
        private int mFare;
        private int mExtras;
        private int mDistance;
        private int mWaiting;
        private int mTaxes;
        private int mTolls;
        private int mPassangers;
        private String mTripNumber = null;

        public Builder from(String data) {
            // Adds mTaxes into mFare; on a new builder both are 0.
            mFare += mTaxes;
            return this;
        }

        public TripInfo build() {
            return new TripInfo(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TripInfo)) {
            return false;
        }
        TripInfo tripInfo = (TripInfo) o;
        // Payment type, total and card fields are not compared, so trips that differ only there
        // count as equal.
        return (mTripNumber == null ? tripInfo.mTripNumber == null : mTripNumber.equals(tripInfo.mTripNumber)) && tripInfo.getFare() == this.getFare() && tripInfo.getTip() == this.getTip() && tripInfo.getExtras() == this.getExtras() && tripInfo.getPassangers() == this.getPassangers() && tripInfo.getTolls() == this.getTolls() && tripInfo.getTaxes() == this.getTaxes() && tripInfo.getDistance() == this.getDistance() && tripInfo.getWaiting() == this.getWaiting() && tripInfo.getSurcharge() == this.getSurcharge();
    }

    /**
     * A string too short for an offset throws inside substring, and the catch logs it. Fields read
     * before that point keep their new values, so a 60-character string sets fare, extras and tip
     * only.
     */
    public void fromExtended(String data) {
        try {
            mFare = parseInt(data.substring(45, 49));
            mExtras = parseInt(data.substring(49, 53));
            mTip = parseInt(data.substring(53, 57));
            mWaiting = parseInt(data.substring(65, 69));
            mDistance = parseInt(data.substring(73, 77));
            mPaymentType = parseInt(data.substring(82, 83)) == 0 ? PaymentType.CASH : PaymentType.CARD;
            mCardNumber = data.substring(103, 123);
            mCardAuthCode = data.substring(127, 131);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each field is read only if the string reaches its end offset, so a 70-character string
     * updates total, extras, tip and distance but leaves payment and card data as before.
     */
    public void from(String data) {
        try {
        	if(data.length() >= 40)
        		mTotal = parseInt(data.substring(32, 40)); 					//cost
        	if(data.length() >= 48)
        		mExtras = parseInt(data.substring(40, 48)); 					//extras
        	if(data.length() >= 52)
        		mTip = parseInt(data.substring(48, 52)); 					//tip
        
        	if(data.length() >= 70)
        		mDistance = (int)(parseInt(data.substring(65, 70)) * 1000.0); 	//fare mileage
        	
        	if(data.length() >= 72)
        		mPaymentType = parseInt(data.substring(71, 72)) == 0 ? PaymentType.CASH : PaymentType.CARD;
        	if(data.length() >= 92)
               mCardNumber = data.substring(72, 92);
          	if(data.length() >= 104)
        		mCardAuthCode = data.substring(96, 104);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when nothing was parsed. A total of 1500 with extras 200 and tip 100, and no
        // surcharge or tolls, gives a fare of 1200.
        mFare = mTotal - mSurcharge - mTip - mTolls - mExtras;
    }

    /**
     * Same rules as parseInt, returning 0 as a double.
     */
    private double parseDouble(String data) {
        if (data == null || data.length() == 0) {
            return 0;
        }

        try {
			return Double.parseDouble(StringUtils.stripStart(data, "0"));
		} catch(NumberFormatException ex){
        	return 0;
        }
    }

    /**
     * Null, empty, or text that fails Integer.parseInt after stripStart yields 0 instead of an
     * exception.
     */
    private int parseInt(String data) {
        if (data == null || data.length() == 0) {
            return 0;
        }

        try {
			return Integer.parseInt(StringUtils.stripStart(data, "0"));
		} catch(NumberFormatException ex){
        	return 0;
        }
    }

	public PaymentType getPaymentType() {
		return mPaymentType;
	}

    public int getFare() {
        return mFare;
    }

    public int getDistance() {
        return mDistance;
    }
    
    public int getWaiting() {
        return mWaiting;
    }

    public int getExtras() {
        return mExtras;
    }

    public int getTaxes() {
        return mTaxes;
    }
    
    public int getSurcharge() {
        return mSurcharge;
    }
    
    public int getTip() {
        return mTip;
    }
    
    public int getTolls() {
        return mTolls;
    }
    
    public int getTotal() {
        return mTotal;
    }
    
    public int getPassangers() {
        return mPassangers;
    }
    
    public String getCardNumber() {
        return mCardNumber;
    }
    
    public String getCardAuthCode() {
        return mCardAuthCode;
    }
    
    public belroNexMeterData toMeterData() {
        // A new object is built on each call; taxes become Commission, and total and waiting are
        // not copied.
        belroNexMeterData iMeterData = new belroNexMeterData();
        iMeterData.Meter = getFare();
        iMeterData.Extras = getExtras();
        iMeterData.Mileage = getDistance();
        iMeterData.Tip = getTip();
        iMeterData.Tolls = getTolls();
        iMeterData.Passengers = getPassangers();
        iMeterData.Surcharge = getSurcharge();
        iMeterData.Commission = getTaxes();
        iMeterData.CardAuthCode = getCardAuthCode();
        iMeterData.CardNumber = getCardNumber();
        iMeterData.PaymentType = getPaymentType();
        return iMeterData;
    }
}
