/*
 * Runs the offline-mode operations: amending, starting, looking up, querying and batch-submitting
 * transactions. Every public method switches the provider into OFFLINE mode first, which needs the
 * provider to be a DefaultProvider. Amend and start build a process through the factory and start
 * it before returning it. Lookup and query register a one-shot provider listener that ignores
 * results for other requests, and they set the tracker's non-card flag while waiting. Batch
 * submission is handed to a SubmitTransactionsBatchProcess.
 */
package io.mpos.core.cardpresent.offline;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.process.tracking.TransactionProcessFactory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactionprovider.LookupTransactionListener;
import io.mpos.transactionprovider.QueryTransactionsListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.offline.OfflineModule;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Arrays;
import java.util.List;

public class OfflineTransactionModule implements OfflineModule {

    /**
     * Receives the mode switch and carries out lookups, queries and batch submissions; each public
     * method casts it to DefaultProvider.
     */
    private final Provider provider;
    /**
     * Shared busy-state tracker: lookups and queries set its non-card flag, and startTransaction
     * reads its card flag.
     */
    private final ProcessTracker processTracker;
    private final TransactionProcessFactory processFactory;

    public OfflineTransactionModule(Provider provider, ProcessTracker processTracker, TransactionProcessFactory processFactory) {
        this.provider = provider;
        this.processTracker = processTracker;
        this.processFactory = processFactory;
    }

    @Override
    public TransactionProcess amendTransaction(TransactionParameters transactionParameters, BasicTransactionProcessListener listener) {
        // Rejects a null parameters object or listener before either one is dereferenced below.
        ParameterValidator.checkNull(Arrays.asList(new Object[]{transactionParameters, listener}), Arrays.asList(new String[]{"transactionParameters", "listener"}));

        // Only REFUND parameters may be amended; for example, a CHARGE type throws
        // PARAMETER_INVALID with the type named in the message.
        if (transactionParameters.getParametersType() != TransactionParameters.Type.REFUND) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }

        ((DefaultProvider) provider).setTransactionMode(TransactionMode.OFFLINE);

        // The factory picks the process for these parameters; the listener passed here receives
        // its status and completion callbacks.
        StartableTransactionProcess transactionProcess = processFactory.createProcess(transactionParameters, listener);
        // Started before it is returned, so the caller always gets a running process.
        transactionProcess.start();
        return transactionProcess;
    }

    @Override
    public void lookupTransaction(final String transactionIdentifier, final LookupTransactionListener listener) {
        // A null or empty identifier is rejected here, so the match checks below can compare
        // against a non-null value.
        ParameterValidator.checkNullOrEmpty(Arrays.asList(new String[]{transactionIdentifier}), Arrays.asList(new String[]{"transactionIdentifier"}));
        // Marked busy until the matching success or failure callback clears the flag.
        processTracker.setNonCardProcessOngoing(true);
        ((DefaultProvider) provider).setTransactionMode(TransactionMode.OFFLINE);

        // The provider reports lookups to every registered listener, so this one reacts only to
        // its own identifier and unregisters itself after the first match.
        provider.addTransactionLookupWithTransactionIdentifierListener(new TransactionLookupWithTransactionIdentifierListener() {
            @Override
            public void onTransactionLookupWithTransactionIdentifierFailure(String identifier, MposError error) {
                // A null identifier or one belonging to another lookup is ignored, and the
                // listener stays registered.
                if (identifier != null && identifier.equals(transactionIdentifier)) {
                    processTracker.setNonCardProcessOngoing(false);
                    listener.onCompleted(transactionIdentifier, null, error);
                    // Removed only after the caller has been told, so the lookup completes exactly
                    // once.
                    provider.removeTransactionLookupWithTransactionIdentifierListener(this);
                }
            }

            @Override
            public void onTransactionLookupWithTransactionIdentifierSuccess(String identifier, Transaction transaction) {
                if (identifier != null && identifier.equals(transactionIdentifier)) {
                    processTracker.setNonCardProcessOngoing(false);
                    listener.onCompleted(transactionIdentifier, transaction, null);
                    provider.removeTransactionLookupWithTransactionIdentifierListener(this);
                }
            }
        });

        // Called only after the listener is registered, so a result delivered straight away is not
        // lost.
        provider.lookupTransactionWithTransactionIdentifier(transactionIdentifier);
    }

    @Override
    public void queryTransactions(FilterParameters filterParameters, boolean reverse, int offset, int maxCount, final QueryTransactionsListener listener) {
        // A null filter becomes a default-built FilterParameters, and that object is both sent and
        // matched on.
        if (filterParameters == null) {
            filterParameters = new FilterParameters.Builder().build();
        }
        // The parameters are copied into final locals because the anonymous listener captures them
        // and filterParameters is reassigned above.
        final FilterParameters finalFilterParameters = filterParameters;
        final boolean finalReverse = reverse;
        final int finalOffset = offset;
        final int finalMaxCount = maxCount;
        processTracker.setNonCardProcessOngoing(true);
        ((DefaultProvider) provider).setTransactionMode(TransactionMode.OFFLINE);


        // Provider results reach every registered listener, so only results for this request's
        // filter and paging are handled. The listener removes itself after the first match.
        provider.addQueryTransactionsListener(new io.mpos.provider.listener.QueryTransactionsListener() {
            @Override
            public void onQueryTransactionsFailure(FilterParameters filterParameters, boolean reverse, int offset, int maxCount, MposError error) {
                // All four values must match this request; for example, a result for offset 20 is
                // ignored by a listener waiting for offset 0.
                if (finalFilterParameters.equals(filterParameters) && reverse == finalReverse && offset == finalOffset && maxCount == finalMaxCount) {
                    processTracker.setNonCardProcessOngoing(false);
                    listener.onCompleted(filterParameters, reverse, offset, maxCount, null, error);
                    provider.removeQueryTransactionsListener(this);
                }
            }

            @Override
            public void onQueryTransactionsSuccess(FilterParameters filterParameters, boolean reverse, int offset, int maxCount, List<Transaction> transactions) {
                if (finalFilterParameters.equals(filterParameters) && reverse == finalReverse && offset == finalOffset && maxCount == finalMaxCount) {
                    processTracker.setNonCardProcessOngoing(false);
                    listener.onCompleted(filterParameters, reverse, offset, maxCount, transactions, null);
                    provider.removeQueryTransactionsListener(this);
                }
            }
        });

        // The substituted filter is sent so that the provider's callback equals
        // finalFilterParameters.
        provider.queryTransactions(finalFilterParameters, reverse, offset, maxCount);
    }

    @Override
    public TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener) {
        ParameterValidator.checkNull(Arrays.asList(new Object[]{transactionParameters, accessoryParameters, listener}), Arrays.asList(new String[]{"transactionParameters", "accessoryParameters", "listener"}));

        // Only an ongoing card process blocks a new one; lookups and queries set just the non-card
        // flag, so they do not block this.
        if (processTracker.isCardProcessOngoing()) {
            throw new MposRuntimeException(ErrorType.TRANSACTION_BUSY, "A process is already ongoing!");
        }

        ((DefaultProvider) provider).setTransactionMode(TransactionMode.OFFLINE);
        // Unlike amendTransaction, this may pass a null processParameters to the factory, because
        // it is not in the null check above.
        StartableTransactionProcess transactionProcess = processFactory.createProcess(transactionParameters, accessoryParameters, processParameters, listener);
        transactionProcess.start();
        return transactionProcess;
    }

    @Override
    public SubmitTransactionsBatchProcess submitTransactionsBatch(SubmitTransactionsBatchProcessListener listener) {
        ParameterValidator.checkNull(Arrays.asList(new Object[]{listener}), Arrays.asList(new String[]{"listener"}));

        ((DefaultProvider) provider).setTransactionMode(TransactionMode.OFFLINE);
        // The process dispatches its callbacks through the provider's event dispatcher, and
        // submit() starts the work at once.
        SubmitTransactionsBatchProcess process = new SubmitTransactionsBatchProcess(provider, listener);
        process.submit();
        return process;
    }
}
