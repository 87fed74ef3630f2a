// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface TransactionLookupWithSessionIdentifierListener {

    void onTransactionLookupWithSessionIdentifierSuccess(String sessionIdentifier, Transaction transaction);

    void onTransactionLookupWithSessionIdentifierFailure(String sessionIdentifier, MposError error);
}
