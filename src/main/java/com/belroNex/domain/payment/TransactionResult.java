/*
 * Carries the outcome of a payment transaction: type, amount paid, card number and expiry,
 * passenger count and card reader data. All fields are final, set once in the constructor and read
 * through getters.
 */
package com.belroNex.domain.payment;

import com.belroNex.API.Entities.Type;
import com.belroNex.CardReader.CardData;

public class TransactionResult {
    /**
     * Package-private, so classes in this package can read the fields directly.
     */
    final Type mType;
    final double mPaidAmount;
    final String mCardNumber;
    final int mPassengers;
    final String mCardExpiryMonth;
    final String mCardExpiryYear;
    final CardData mCardData;

    /**
     * Expiry month and year come before passengers here, unlike the field order.
     */
    public TransactionResult(
            Type type,
            double paidAmount,
            String cardNumber,
            String cardExpiryMonth,
            String cardExpiryYear,
            int passengers,
            CardData cardData
    ) {
        mType = type;
        mPaidAmount = paidAmount;
        mCardNumber = cardNumber;
        mPassengers = passengers;
        mCardExpiryMonth = cardExpiryMonth;
        mCardExpiryYear = cardExpiryYear;
        mCardData = cardData;
    }

    public Type getType() {
        return mType;
    }

    public String getCardNumber() {
        return mCardNumber;
    }

    public String getCardExpiryMonth() {
        return mCardExpiryMonth;
    }

    public String getCardExpiryYear() {
        return mCardExpiryYear;
    }

    public double getPaidAmount() {
        return mPaidAmount;
    }

    public int getPassengers() {
        return mPassengers;
    }

    public CardData getCardData() {
        return mCardData;
    }
}
