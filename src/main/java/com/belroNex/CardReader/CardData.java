/*
 * Holds what was read from one payment card: number, PIN, expiry month and year, holder name and
 * the raw track 1 to 3 contents, all as strings. Every field is final and set once by the
 * constructor, so an instance cannot change after creation. The constructor checks nothing, so any
 * field may be null. Because all eight arguments are strings, callers must keep the constructor's
 * argument order.
 */
package com.belroNex.CardReader;

public class CardData {
    private final String mCardNumber;
    private final String mPin;
    private final String mExpiryMonth;
    private final String mExpiryYear;
    private final String mCardHolderName;
    private final String mTrack1;
    private final String mTrack2;
    private final String mTrack3;

    public CardData( String cardNumber, String pin, String expiryMonth, String expiryYear, String cardHolderName, String track1, String track2, String track3)
    {
        mTrack1 = track1;
        mCardHolderName = cardHolderName;
        mCardNumber = cardNumber;
        mPin = pin;
        mExpiryMonth = expiryMonth;
        mExpiryYear = expiryYear;
        mTrack2 = track2;
        mTrack3 = track3;
    }

    public String getCardNumber() {
        return mCardNumber;
    }
    public String getPin(){ return mPin; }

    public String getExpiryMonth(){ return mExpiryMonth; }
    public String getExpiryYear(){ return mExpiryYear; }
    public String getCardHolderName(){ return mCardHolderName; }
    public String getTrack1() {return mTrack1; }
    public String getTrack2() {return mTrack2; }
    public String getTrack3() {return mTrack3; }
}
