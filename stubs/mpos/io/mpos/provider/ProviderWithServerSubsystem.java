// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.provider;

import io.mpos.accessories.Accessory;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionresponse.TransactionActionResponseFactory;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * A provider that also runs transactions on a card reader.
 */
public interface ProviderWithServerSubsystem extends Provider {

    void registerTransaction(TransactionParameters transactionParameters);

    void lookupTransactionWithSessionIdentifier(String sessionIdentifier);

    /**
     * Runs a registered transaction on the connected card reader.
     */
    void startTransaction(Transaction transaction, Accessory accessory);

    void continueTransaction(Transaction transaction, TransactionAction action, TransactionActionResponse response);

    TransactionActionResponseFactory getTransactionActionResponseFactory();

    void abortTransaction(Transaction transaction);

    void abortTransaction(Transaction transaction, AbortReason reason);

    void addTransactionListener(TransactionListener listener);

    void removeTransactionListener(TransactionListener listener);

    void addTransactionRegisterListener(TransactionRegisterListener listener);

    void removeTransactionRegisterListener(TransactionRegisterListener listener);

    void addAccessoryComponentListener(AccessoryComponentListener listener);

    void removeAccessoryComponentListener(AccessoryComponentListener listener);

    void addProviderComponentListener(ProviderComponentListener listener);

    void removeProviderComponentListener(ProviderComponentListener listener);

    void addTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener listener);

    void removeTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener listener);
}
