// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

import io.mpos.transactions.Transaction;

/**
 * Also hears when the payment service has registered the transaction.
 */
public interface TransactionProcessWithRegistrationListener extends TransactionProcessListener {

    void onRegistered(TransactionProcess process, Transaction transaction);
}
