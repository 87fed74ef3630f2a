// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.internal.gateway.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.List;

public interface SubmitTransactionsListener {

    void success(List<SubmittedTransaction> submittedTransactions);

    void failure(MposError error);
}
