/*
 * Wraps a single batch-submission call to the provider so that its outcome reaches the caller's
 * listener through the platform event dispatcher. submit() resets the profiler for this trigger
 * and opens a measurement. Each provider callback closes that measurement, with or without an
 * error, before firing exactly one onCompleted. On failure the details are null; on success the
 * error is null and the details wrap the submitted list.
 */
package io.mpos.core.cardpresent.offline;

import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.listener.SubmitTransactionsBatchListener;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessDetails;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessListener;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.List;

public class SubmitTransactionsBatchProcess {

    /**
     * Process-wide profiler singleton; submit resets it, so measurements from an earlier trigger
     * are dropped.
     */
    private final Profiler profiler = Profiler.getInstance();
    private final Provider provider;
    private final SubmitTransactionsBatchProcessListener listener;
    private final EventDispatcher eventDispatcher;

    public SubmitTransactionsBatchProcess(Provider provider, SubmitTransactionsBatchProcessListener listener) {
        this.provider = provider;
        this.listener = listener;
        // Obtained once here, which needs the provider to be a DefaultProvider.
        this.eventDispatcher = ((DefaultProvider) provider).getPlatformToolkit().getEventDispatcher();
    }

    /**
     * Fired through the dispatcher rather than called directly, so the listener runs on the
     * dispatcher's terms rather than on the provider's callback thread.
     */
    private void notifyFailure(final MposError error) {
        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(null, error);
            }
        });
    }

    private void notifySuccess(final SubmitTransactionsBatchProcessDetails details) {
        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(details, null);
            }
        });
    }

    /**
     * Can be called more than once; each call resets the profiler and sends a new provider request
     * with its own callback.
     */
    public void submit() {
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_SUBMIT_TRANSACTIONS_PROCESS, "submitting transaction using process SubmitTransactionsBatchProcess");
        ((DefaultProvider) provider).submitTransactionsBatch(new SubmitTransactionsBatchListener() {
            @Override
            public void onSubmitTransactionsBatchFailure(MposError error) {
                // The measurement is closed before notifying, so the profile covers only the
                // provider's work.
                profiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROVIDER_SUBMIT_TRANSACTIONS_PROCESS, error.toString());
                notifyFailure(error);
            }

            @Override
            public void onSubmitTransactionsBatchSuccess(List<SubmittedTransaction> transactions) {
                profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_SUBMIT_TRANSACTIONS_PROCESS, "submitting transactions successful");
                // The successful transactions are wrapped for categorising; the list is not
                // copied.
                final SubmitTransactionsBatchDetailsImpl details = new SubmitTransactionsBatchDetailsImpl(transactions);
                notifySuccess(details);
            }
        });
    }
}
