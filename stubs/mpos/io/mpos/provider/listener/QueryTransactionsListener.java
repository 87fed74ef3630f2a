// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;

import java.util.List;

public interface QueryTransactionsListener {

    void onQueryTransactionsSuccess(FilterParameters filterParameters, boolean reverse, int offset, int limit, List<Transaction> transactions);

    void onQueryTransactionsFailure(FilterParameters filterParameters, boolean reverse, int offset, int limit, MposError error);
}
