// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.paymentdetails;

/**
 * A payment application on a card, offered when the card has several.
 */
public class ApplicationInformation {

    private final String mApplicationName;

    public ApplicationInformation(String applicationName) {
        mApplicationName = applicationName;
    }

    @Override
    public String toString() {
        return mApplicationName;
    }
}
