// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.internal.gateway;

import io.mpos.internal.gateway.listener.ExecuteTransactionListener;
import io.mpos.internal.gateway.listener.FinalizeTransactionListener;
import io.mpos.internal.gateway.listener.RefundTransactionListener;
import io.mpos.internal.gateway.listener.RegisterTransactionListener;
import io.mpos.internal.gateway.listener.SubmitTransactionsListener;
import io.mpos.internal.gateway.listener.SynchronizeConfigurationListener;
import io.mpos.internal.gateway.listener.TransactionExecuteListener;
import io.mpos.internal.gateway.listener.TransactionLookupListener;
import io.mpos.internal.gateway.listener.VoidTransactionListener;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;

/**
 * The payment service side of a provider: every call answers through its listener, later and on
 * another thread.
 */
public abstract class BaseMockProvider {

    protected final Provider provider;

    public BaseMockProvider(Provider provider) {
        this.provider = provider;
    }

    public abstract void initialize(GenericOperationSuccessFailureListener<BaseMockProvider, Void> listener);

    public abstract void registerTransaction(TransactionParameters parameters, RegisterTransactionListener listener);

    public abstract void lookupTransaction(String transactionIdentifier, TransactionLookupListener listener);

    public abstract void executeTransaction(Transaction transaction, TransactionExecuteListener listener);

    public abstract void executeTransactionLocalized(Transaction transaction, Locale locale, TransactionExecuteListener listener);

    public abstract void finalizeTransaction(Transaction transaction, Locale locale, FinalizeTransactionListener listener);

    public abstract void voidTransaction(Transaction transaction, Locale locale, VoidTransactionListener listener);

    public abstract void createAndExecuteTransaction(TransactionParameters parameters, Locale locale, ExecuteTransactionListener listener);

    public abstract void refundTransaction(TransactionParameters parameters, Locale locale, RefundTransactionListener listener);

    public abstract void refundClearedTransaction(TransactionParameters parameters, Locale locale, RefundTransactionListener listener);

    public abstract void submitTransactions(SubmitTransactionsListener listener);

    public abstract void synchronizeConfiguration(SynchronizeConfigurationListener listener);
}
