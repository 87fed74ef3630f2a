/*
 * Takes the place of the backend transaction processor when the provider runs offline. Every
 * overridden operation throws MposRuntimeException with ErrorType.INTERNAL_INCONSISTENCY as soon
 * as it is called, before any argument or listener is used. Callers therefore get an unchecked
 * exception on their own thread instead of a listener failure callback, and must guard these calls
 * or avoid them in offline mode. The message text varies by method, but the error type is the same
 * in each.
 */
package io.mpos.payworks.processing;

import io.mpos.core.processors.BaseMockProvider;
import io.mpos.core.processors.listeners.ExecuteTransactionListener;
import io.mpos.core.processors.listeners.FinalizeTransactionListener;
import io.mpos.core.processors.listeners.RefundTransactionListener;
import io.mpos.core.processors.listeners.RegisterTransactionListener;
import io.mpos.core.processors.listeners.SubmitTransactionsListener;
import io.mpos.core.processors.listeners.SynchronizeConfigurationListener;
import io.mpos.core.processors.listeners.TransactionExecuteListener;
import io.mpos.core.processors.listeners.TransactionLookupListener;
import io.mpos.core.processors.listeners.VoidTransactionListener;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;

/**
 * Transaction processor for the offline mode; none of the backend operations are available.
 */
public class OfflineTransactionProcessor extends BaseMockProvider {

    /**
     * Only forwards the provider to BaseMockProvider; this class keeps no state of its own.
     */
    public OfflineTransactionProcessor(Provider provider) {
        super(provider);
    }

    @Override
    public void submitTransactions(SubmitTransactionsListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public void synchronizeConfiguration(SynchronizeConfigurationListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    /**
     * Throws even when the listener is null, a case that the backend version of sendMetrics
     * tolerates.
     */
    @Override
    public void sendMetrics(GenericOperationSuccessFailureListener<BaseMockProvider, Void> listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    /**
     * The whitelist accessory is not resolved first, unlike in the backend version, so no
     * accessory error can come before this exception.
     */
    @Override
    public void executeTransactionRouteExternal(Transaction transaction, TransactionExecuteListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public void executeTransactionRouteInternal(Transaction transaction, Locale locale, TransactionExecuteListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public void finalizeTransaction(Transaction transaction, Locale locale, FinalizeTransactionListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public void voidTransaction(Transaction transaction, Locale locale, VoidTransactionListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    /**
     * No transaction is registered, so no access token or processing options are ever produced in
     * offline mode.
     */
    @Override
    public void registerTransaction(TransactionParameters transactionParameters, RegisterTransactionListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public void captureTransaction(TransactionParameters transactionParameters, Locale locale, ExecuteTransactionListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public void refundTransactionV2(TransactionParameters transactionParameters, Locale locale, RefundTransactionListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    /**
     * Session lookups never reach a listener here, so the session identifier is never echoed back.
     */
    @Override
    public void lookupTransactionWithSessionIdentifier(String sessionIdentifier, TransactionLookupListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public void refundTransactionV21(TransactionParameters transactionParameters, Locale locale, RefundTransactionListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }
}
