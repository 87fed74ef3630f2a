// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

import io.mpos.transactions.Transaction;

/**
 * Hears every state change of a transaction process and its end.
 */
public interface BasicTransactionProcessListener {

    void onStatusChanged(TransactionProcess process, Transaction transaction, TransactionProcessDetails details);

    void onCompleted(TransactionProcess process, Transaction transaction, TransactionProcessDetails details);
}
