// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.paymentdetails;

/**
 * The state of the PIN entry on the card reader.
 */
public interface PinInformation {

    int getNumberOfDigitsEntered();
}
