// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.cardpresent;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;

import java.util.Arrays;

/**
 * One unchanging state of a transaction process.
 */
public class TransactionProcessDetailsImpl implements TransactionProcessDetails {

    private final TransactionProcessDetailsState mState;
    private final TransactionProcessDetailsStateDetails mStateDetails;
    private final String[] mInformation;
    private final MposError mError;

    public TransactionProcessDetailsImpl(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, String[] information) {
        this(state, stateDetails, information, null);
    }

    public TransactionProcessDetailsImpl(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, String[] information, MposError error) {
        mState = state;
        mStateDetails = stateDetails;
        mInformation = information;
        mError = error;
    }

    public TransactionProcessDetailsState state() {
        return mState;
    }

    public TransactionProcessDetailsStateDetails stateDetails() {
        return mStateDetails;
    }

    @Override
    public TransactionProcessDetailsState getState() {
        return mState;
    }

    @Override
    public TransactionProcessDetailsStateDetails getStateDetails() {
        return mStateDetails;
    }

    @Override
    public String[] getInformation() {
        return mInformation;
    }

    @Override
    public MposError getError() {
        return mError;
    }

    @Override
    public String toString() {
        return "TransactionProcessDetails{state=" + mState + ", stateDetails=" + mStateDetails + ", information=" + Arrays.toString(mInformation) + ", error=" + mError + "}";
    }
}
