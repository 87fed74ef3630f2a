// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

import java.util.List;

/**
 * Gets the query as asked and the transactions found, or null and the error.
 */
public interface QueryTransactionsListener {

    void onCompleted(FilterParameters filterParameters, boolean reverse, int offset, int limit, List<Transaction> transactions, MposError error);
}
