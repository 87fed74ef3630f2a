/*
 * Runs transaction lookups, paged transaction queries and customer-receipt sends through a shared
 * provider, and reports each result to the caller's listener. Each call switches the provider to
 * online mode and marks a non-card process as ongoing on the process tracker. It then registers a
 * provider listener and only after that issues the provider request. Provider callbacks are
 * filtered by the request's identifier or parameters, and a matching callback clears the ongoing
 * flag, completes the caller's listener and unregisters itself.
 */
package io.mpos.transactionprovider;

import io.mpos.errors.MposError;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.SendCustomerReceiptListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;

import java.util.Arrays;
import java.util.List;

public class DefaultTransactionModule implements TransactionModule {

    private Provider mProvider;
    private ProcessTracker mProcessTracker;

    /**
     * Each operation casts the provider to DefaultProvider to set the transaction mode, so any
     * other Provider implementation fails with a ClassCastException.
     */
    public DefaultTransactionModule(Provider provider, ProcessTracker processTracker) {
        mProvider = provider;
        mProcessTracker = processTracker;
    }

    @Override
    public void lookupTransaction(final String transactionIdentifier, final LookupTransactionListener listener) {
        ParameterValidator.checkNullOrEmpty(Arrays.asList(transactionIdentifier), Arrays.asList("transactionIdentifier"));
        ((DefaultProvider) mProvider).setTransactionMode(TransactionMode.ONLINE);
        mProcessTracker.setNonCardProcessOngoing(true);
        mProvider.addTransactionLookupWithTransactionIdentifierListener(new TransactionLookupWithTransactionIdentifierListener() {
            @Override
            public void onTransactionLookupWithTransactionIdentifierFailure(String providerIdentifier, MposError error) {
                // Callbacks for other lookups are ignored, and a null provider identifier never
                // matches. Unregistering after completing the caller's listener stops this request
                // from handling later results.
                if (providerIdentifier != null && providerIdentifier.equals(transactionIdentifier)) {
                    mProcessTracker.setNonCardProcessOngoing(false);
                    listener.onCompleted(transactionIdentifier, null, error);
                    mProvider.removeTransactionLookupWithTransactionIdentifierListener(this);
                }
            }

            @Override
            public void onTransactionLookupWithTransactionIdentifierSuccess(String providerIdentifier, Transaction transaction) {
                if (providerIdentifier != null && providerIdentifier.equals(transactionIdentifier)) {
                    mProcessTracker.setNonCardProcessOngoing(false);
                    listener.onCompleted(transactionIdentifier, transaction, null);
                    mProvider.removeTransactionLookupWithTransactionIdentifierListener(this);
                }
            }
        });
        // The request is sent after the listener is registered, so a result delivered during this
        // call is still caught.
        mProvider.lookupTransactionWithTransactionIdentifier(transactionIdentifier);
    }

    @Override
    public void queryTransactions(FilterParameters filterParameters, QueryTransactionsListener listener) {
        // Defaults to forward order from offset 0 with 20 results per page.
        queryTransactions(filterParameters, false, 0, 20, listener);
    }

    @Override
    public void queryTransactions(FilterParameters filterParameters, boolean reverse, int offset, int limit, final QueryTransactionsListener listener) {
        // A null filter becomes an empty built filter. That same object is sent to the provider
        // and checked with equals against each callback's filter.
        final FilterParameters parameters = (filterParameters == null) ? new FilterParameters.Builder().build() : filterParameters;
        ((DefaultProvider) mProvider).setTransactionMode(TransactionMode.ONLINE);
        // The anonymous listener's parameters named reverse, offset and limit shadow these
        // arguments, so final copies under other names are needed for the comparison.
        final boolean finalReverse = reverse;
        final int finalOffset = offset;
        final int finalLimit = limit;
        mProcessTracker.setNonCardProcessOngoing(true);
        // Provider results reach every registered listener, so only results for this request's
        // filter and paging are handled. The listener removes itself after the first match.
        mProvider.addQueryTransactionsListener(new io.mpos.provider.listener.QueryTransactionsListener() {
            @Override
            public void onQueryTransactionsSuccess(final FilterParameters filterParameters, final boolean reverse, final int offset, final int limit, List<Transaction> transactions) {
                if (parameters.equals(filterParameters) && reverse == finalReverse && offset == finalOffset && limit == finalLimit) {
                    mProcessTracker.setNonCardProcessOngoing(false);
                    // The filter and paging values from the callback are passed on, and a null
                    // error marks success.
                    listener.onCompleted(filterParameters, reverse, offset, limit, transactions, null);
                    mProvider.removeQueryTransactionsListener(this);
                }
            }

            @Override
            public void onQueryTransactionsFailure(FilterParameters filterParameters, boolean reverse, int offset, int limit, MposError error) {
                if (parameters.equals(filterParameters) && reverse == finalReverse && offset == finalOffset && limit == finalLimit) {
                    // Failures complete the caller with a null transaction list and the provider's
                    // error.
                    mProcessTracker.setNonCardProcessOngoing(false);
                    listener.onCompleted(filterParameters, reverse, offset, limit, null, error);
                    mProvider.removeQueryTransactionsListener(this);
                }
            }
        });
        mProvider.queryTransactions(parameters,reverse,offset,limit);
    }

    @Override
    public void sendCustomerReceiptForTransaction(final String transactionIdentifier, String email, final SendReceiptListener listener) {
        ParameterValidator.checkNullOrEmpty(Arrays.asList(transactionIdentifier, email), Arrays.asList("transactionIdentifier", "email"));
        ((DefaultProvider) mProvider).setTransactionMode(TransactionMode.ONLINE);
        mProcessTracker.setNonCardProcessOngoing(true);
        SendCustomerReceiptListener sendCustomerReceiptListener = new SendCustomerReceiptListener() {
            @Override
            public void onCustomerReceiptSendSuccess(String providerIdentifier) {
                // equals is called on the caller's identifier, so a null provider identifier
                // simply fails to match.
                if (transactionIdentifier.equals(providerIdentifier)) {
                    mProcessTracker.setNonCardProcessOngoing(false);
                    // A null error tells the caller the receipt was sent.
                    listener.onCompleted(transactionIdentifier, null);
                    mProvider.removeSendCustomerReceiptListener(this);
                    mProvider.removeSendCustomerReceiptListener(this);
                }
            }

            @Override
            public void onCustomerReceiptSendFailure(String providerIdentifier, MposError error) {
                if (transactionIdentifier.equals(providerIdentifier)) {
                    mProcessTracker.setNonCardProcessOngoing(false);
                    listener.onCompleted(transactionIdentifier, error);
                    mProvider.removeSendCustomerReceiptListener(this);
                }
            }
        };
        // Registered before the send request, as in the other operations, so an immediate result
        // is not missed.
        mProvider.addSendCustomerReceiptListener(sendCustomerReceiptListener);
        mProvider.sendCustomerReceiptForTransaction(transactionIdentifier, email);
    }

}
