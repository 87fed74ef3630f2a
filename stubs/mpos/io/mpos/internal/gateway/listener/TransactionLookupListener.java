// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.internal.gateway.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface TransactionLookupListener {

    /**
     * sessionIdentifier is null unless the transaction was looked up by one.
     */
    void success(String transactionIdentifier, Transaction transaction, String sessionIdentifier);

    void failure(String transactionIdentifier, MposError error);
}
