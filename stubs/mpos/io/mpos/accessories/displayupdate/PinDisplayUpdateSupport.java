// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.accessories.displayupdate;

import io.mpos.paymentdetails.PinInformation;

/**
 * Data that comes with a PIN display update.
 */
public class PinDisplayUpdateSupport implements DisplayUpdateSupport {

    private final PinInformation mPinInformation;

    public PinDisplayUpdateSupport(PinInformation pinInformation) {
        mPinInformation = pinInformation;
    }

    public PinInformation getPinInformation() {
        return mPinInformation;
    }
}
