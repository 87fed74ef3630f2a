// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * One state of an accessory process, with the text for the user and the error it failed with.
 */
public class AccessoryProcessDetails {

    private final AccessoryProcessDetailsState mState;
    private final AccessoryProcessDetailsStateDetails mStateDetails;
    private final String[] mInformation;
    private final MposError mError;

    public AccessoryProcessDetails(AccessoryProcessDetailsState state, AccessoryProcessDetailsStateDetails stateDetails, String[] information, MposError error) {
        mState = state;
        mStateDetails = stateDetails;
        mInformation = information;
        mError = error;
    }

    public AccessoryProcessDetailsState getState() {
        return mState;
    }

    public AccessoryProcessDetailsStateDetails getStateDetails() {
        return mStateDetails;
    }

    public String[] getInformation() {
        return mInformation;
    }

    public MposError getError() {
        return mError;
    }
}
