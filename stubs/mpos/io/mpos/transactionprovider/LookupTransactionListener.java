// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Gets the transaction, or null and the error.
 */
public interface LookupTransactionListener {

    void onCompleted(String transactionIdentifier, Transaction transaction, MposError error);
}
