// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.paymentdetails;

/**
 * Makes the empty payment details a new transaction starts with.
 */
public class DefaultPaymentDetailsFactory {

    public DefaultPaymentDetails createPaymentDetails() {
        return new DefaultPaymentDetails();
    }
}
