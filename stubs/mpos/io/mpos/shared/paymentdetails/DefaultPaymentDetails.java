// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.specs.bertlv.TlvObject;

/**
 * The card of a transaction, filled in by the card reader once a card is read.
 */
public class DefaultPaymentDetails implements PaymentDetails {

    private PaymentDetailsScheme mScheme;
    private PaymentDetailsSource mSource;
    private String mMaskedAccountNumber;
    /**
     * The issuer's answer for the chip, set through PaymentDetailsIccWrapper.
     */
    TlvObject[] mDataArpc;

    @Override
    public PaymentDetailsScheme getScheme() {
        return mScheme;
    }

    public void setScheme(PaymentDetailsScheme scheme) {
        mScheme = scheme;
    }

    @Override
    public PaymentDetailsSource getSource() {
        return mSource;
    }

    public void setSource(PaymentDetailsSource source) {
        mSource = source;
    }

    @Override
    public String getMaskedAccountNumber() {
        return mMaskedAccountNumber;
    }

    public void setMaskedAccountNumber(String maskedAccountNumber) {
        mMaskedAccountNumber = maskedAccountNumber;
    }
}
