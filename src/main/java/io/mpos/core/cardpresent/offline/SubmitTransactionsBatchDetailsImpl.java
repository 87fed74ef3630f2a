/*
 * Sorts the submitted batch by the status code of each transaction. APPROVED and
 * PENDING_WAITING_FOR_EXECUTION count as successful, ERROR_TRANSACTION_PENDING_MANUAL_REVIEW goes
 * only to the manual-review list, and every other code counts as failed. Each transaction
 * therefore falls into exactly one of the three filtered lists.
 */
package io.mpos.core.cardpresent.offline;

import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessDetails;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.ArrayList;
import java.util.List;

public class SubmitTransactionsBatchDetailsImpl implements SubmitTransactionsBatchProcessDetails {

    /**
     * Kept as the caller's list; the three filters build new lists from it on each call.
     */
    private final List<SubmittedTransaction> transactions;

    public SubmitTransactionsBatchDetailsImpl(List<SubmittedTransaction> transactions) {
        this.transactions = transactions;
    }

    /**
     * Pending execution counts as success because the submission was accepted.
     */
    private boolean isSuccessfulCode(TransactionStatusDetailsCodes code) {
        switch (code) {
            case APPROVED:
            case PENDING_WAITING_FOR_EXECUTION:
                return true;
            default:
                return false;
        }
    }

    /**
     * Manual review is neither success nor failure: a batch of APPROVED,
     * ERROR_TRANSACTION_PENDING_MANUAL_REVIEW and any other code yields one successful, one failed
     * and one manual-review entry.
     */
    private boolean isFailedCode(TransactionStatusDetailsCodes code) {
        switch (code) {
            case APPROVED:
            case PENDING_WAITING_FOR_EXECUTION:
            case ERROR_TRANSACTION_PENDING_MANUAL_REVIEW:
                return false;
            default:
                return true;
        }
    }

    @Override
    public List<SubmittedTransaction> getAllTransactions() {
        // Returns the stored list itself rather than a copy, so changes to it show through.
        return this.transactions;
    }

    @Override
    public List<SubmittedTransaction> getFailedTransactions() {
        List<SubmittedTransaction> result = new ArrayList<SubmittedTransaction>();

        for (SubmittedTransaction submittedTransaction : transactions) {
            if (isFailedCode(submittedTransaction.getStatusDetails().getCode())) {
                result.add(submittedTransaction);
            }
        }

        return result;
    }

    @Override
    public List<SubmittedTransaction> getSuccessfulTransactions() {
        List<SubmittedTransaction> result = new ArrayList<SubmittedTransaction>();

        for (SubmittedTransaction submittedTransaction : transactions) {
            if (isSuccessfulCode(submittedTransaction.getStatusDetails().getCode())) {
                result.add(submittedTransaction);
            }
        }

        return result;
    }

    @Override
    public List<SubmittedTransaction> getTransactionsPendingManualReview() {
        List<SubmittedTransaction> result = new ArrayList<SubmittedTransaction>();

        for (SubmittedTransaction submittedTransaction : transactions) {
            if (submittedTransaction.getStatusDetails().getCode() == TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW) {
                result.add(submittedTransaction);
            }
        }

        return result;
    }
}
