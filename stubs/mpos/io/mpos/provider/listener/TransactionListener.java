// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

/**
 * Hears every transaction the provider runs on the card reader; check which transaction it is.
 */
public interface TransactionListener {

    void onTransactionStateChange(Transaction transaction, TransactionState newState, boolean certified);

    void onTransactionActionRequired(Transaction transaction, TransactionAction action, TransactionActionSupport support);

    void onTransactionApproved(Transaction transaction);

    void onTransactionDeclined(Transaction transaction);

    void onTransactionAborted(Transaction transaction);

    void onTransactionFailure(Transaction transaction, MposError error);

    void onTransactionAbortSuccess(Transaction transaction);

    void onTransactionAbortFailure(Transaction transaction, MposError error);
}
