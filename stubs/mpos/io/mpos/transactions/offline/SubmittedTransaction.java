// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactions.offline;

import io.mpos.transactions.TransactionStatusDetails;

/**
 * One stored offline transaction after a batch submission.
 */
public class SubmittedTransaction {

    private final TransactionStatusDetails mStatusDetails;

    public SubmittedTransaction(TransactionStatusDetails statusDetails) {
        mStatusDetails = statusDetails;
    }

    public TransactionStatusDetails getStatusDetails() {
        return mStatusDetails;
    }
}
