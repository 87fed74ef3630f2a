// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactions;

/**
 * The card as read by the card reader; the number is masked.
 */
public class CardDetails {

    private final String mCardHolderName;
    private final String mCardNumber;
    private final int mExpiryMonth;
    private final int mExpiryYear;

    public CardDetails(String cardHolderName, String cardNumber, int expiryMonth, int expiryYear) {
        mCardHolderName = cardHolderName;
        mCardNumber = cardNumber;
        mExpiryMonth = expiryMonth;
        mExpiryYear = expiryYear;
    }

    public String getCardHolderName() {
        return mCardHolderName;
    }

    public String getCardNumber() {
        return mCardNumber;
    }

    public int getExpiryMonth() {
        return mExpiryMonth;
    }

    public int getExpiryYear() {
        return mExpiryYear;
    }
}
