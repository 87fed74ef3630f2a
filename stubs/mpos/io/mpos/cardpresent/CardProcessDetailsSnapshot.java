// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.cardpresent;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.CardProcessDetails;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;

/**
 * The state of a card process; the copy constructor takes a snapshot to hand to listeners.
 */
public class CardProcessDetailsSnapshot implements CardProcessDetails {

    private CardProcessDetailsState mState = CardProcessDetailsState.CREATED;
    private CardProcessDetailsStateDetails mStateDetails = CardProcessDetailsStateDetails.INITIALIZED;
    private String[] mInformation;
    private MposError mError;

    public CardProcessDetailsSnapshot() {
    }

    public CardProcessDetailsSnapshot(CardProcessDetailsSnapshot details) {
        mState = details.mState;
        mStateDetails = details.mStateDetails;
        mInformation = details.mInformation;
        mError = details.mError;
    }

    public CardProcessDetailsState state() {
        return mState;
    }

    public CardProcessDetailsStateDetails stateDetails() {
        return mStateDetails;
    }

    public String[] getInformation() {
        return mInformation;
    }

    public MposError getError() {
        return mError;
    }

    public void setState(CardProcessDetailsState state) {
        mState = state;
    }

    public void setStateDetails(CardProcessDetailsStateDetails stateDetails) {
        mStateDetails = stateDetails;
    }

    public void setInformation(String[] information) {
        mInformation = information;
    }

    public void setError(MposError error) {
        mError = error;
    }
}
