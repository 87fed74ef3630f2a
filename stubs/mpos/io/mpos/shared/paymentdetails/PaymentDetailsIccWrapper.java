// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.paymentdetails;

import io.mpos.specs.bertlv.TlvObject;

/**
 * The chip data of payment details.
 */
public class PaymentDetailsIccWrapper {

    private final DefaultPaymentDetails mPaymentDetails;

    public PaymentDetailsIccWrapper(DefaultPaymentDetails paymentDetails) {
        mPaymentDetails = paymentDetails;
    }

    /**
     * The issuer's answer (ARPC data) for the card; null until the payment service answered.
     */
    public TlvObject[] getDataArpc() {
        return mPaymentDetails.mDataArpc;
    }

    public void setDataArpc(TlvObject[] dataArpc) {
        mPaymentDetails.mDataArpc = dataArpc;
    }
}
