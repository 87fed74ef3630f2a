// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.internal.gateway.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface FinalizeTransactionListener {

    void success(Transaction transaction);

    void failure(Transaction transaction, MposError error);
}
