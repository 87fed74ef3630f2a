// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactions.actionresponse;

import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.TransactionAction;

/**
 * The answer to an action a transaction waits for. accepted is a valid signature, a verified
 * identity, a chosen application, or credit (rather than debit).
 */
public class TransactionActionResponse {

    private final TransactionAction mAction;
    private final boolean mAccepted;
    private final ApplicationInformation mApplication;

    TransactionActionResponse(TransactionAction action, boolean accepted, ApplicationInformation application) {
        mAction = action;
        mAccepted = accepted;
        mApplication = application;
    }

    public TransactionAction getAction() {
        return mAction;
    }

    public boolean isAccepted() {
        return mAccepted;
    }

    /**
     * The chosen application, for APPLICATION_SELECTION.
     */
    public ApplicationInformation getApplication() {
        return mApplication;
    }
}
