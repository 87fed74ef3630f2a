// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.cardpresent;

import io.mpos.errors.MposError;
import io.mpos.process.tracking.DetailsMapper;
import io.mpos.transactionprovider.PrintingProcessDetails;
import io.mpos.transactionprovider.PrintingProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;

/**
 * The changing state of a printing process.
 */
public class PrintingProcessDetailsImpl implements PrintingProcessDetails {

    private PrintingProcessDetailsState mState;
    private PrintingProcessDetailsStateDetails mStateDetails;
    private String[] mInformation;
    private MposError mError;

    public PrintingProcessDetailsImpl(PrintingProcessDetailsStateDetails stateDetails) {
        mStateDetails = stateDetails;
        mState = DetailsMapper.toPrintingState(stateDetails);
    }

    @Override
    public PrintingProcessDetailsState getState() {
        return mState;
    }

    @Override
    public PrintingProcessDetailsStateDetails getStateDetails() {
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

    public void setState(PrintingProcessDetailsState state) {
        mState = state;
    }

    public void setStateDetails(PrintingProcessDetailsStateDetails stateDetails) {
        mStateDetails = stateDetails;
    }

    public void setInformation(String[] information) {
        mInformation = information;
    }

    public void setError(MposError error) {
        mError = error;
    }
}
