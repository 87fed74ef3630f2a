// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.paymentdetails;

/**
 * The card as far as the payment is concerned.
 */
public interface PaymentDetails {

    PaymentDetailsScheme getScheme();

    PaymentDetailsSource getSource();

    /**
     * The card number with all but the last digits masked; null before a card was read.
     */
    String getMaskedAccountNumber();
}
