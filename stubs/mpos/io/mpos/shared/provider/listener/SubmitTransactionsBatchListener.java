// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.List;

public interface SubmitTransactionsBatchListener {

    void onSubmitTransactionsBatchSuccess(List<SubmittedTransaction> transactions);

    void onSubmitTransactionsBatchFailure(MposError error);
}
