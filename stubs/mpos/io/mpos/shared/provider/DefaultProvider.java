// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.provider;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.displayupdate.PinDisplayUpdateSupport;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.gateway.BaseMockProvider;
import io.mpos.internal.gateway.listener.FinalizeTransactionListener;
import io.mpos.internal.gateway.listener.RegisterTransactionListener;
import io.mpos.internal.gateway.listener.SubmitTransactionsListener;
import io.mpos.internal.gateway.listener.SynchronizeConfigurationListener;
import io.mpos.internal.gateway.listener.TransactionExecuteListener;
import io.mpos.internal.gateway.listener.TransactionLookupListener;
import io.mpos.internal.gateway.listener.VoidTransactionListener;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.transaction.MockTransactionProvider;
import io.mpos.mockconfig.DefaultMockConfiguration;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.platform.PlatformToolkit;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.ProviderWithServerSubsystem;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.QueryTransactionsListener;
import io.mpos.provider.listener.SendCustomerReceiptListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.listener.SubmitTransactionsBatchListener;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactionprovider.configuration.ConfigurationDetails;
import io.mpos.transactionprovider.configuration.SynchronizeConfigurationProcessListener;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.CardDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionresponse.TransactionActionResponseFactory;
import io.mpos.transactions.actionsupport.ApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.offline.SubmittedTransaction;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.transactions.receipts.ClearingDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The provider of this stand-in. The payment service is the slice's MockTransactionProvider; the
 * card reader is simulated here: a transaction started on it waits for the card, reads it, asks
 * for PIN, signature or identification, and has the payment service execute and finalize it. What
 * the customer, the card and the service do follows the current DefaultMockConfiguration, which
 * the payment service sets from the amount when it registers the transaction.
 */
public class DefaultProvider extends AbstractProvider implements ProviderWithServerSubsystem {

    private static final String TAG = "DefaultProvider";

    private final PlatformToolkit mPlatformToolkit;
    private final ProviderOptions mProviderOptions;
    private final ResourceHandler mResourceHandler = new ResourceHandler();
    private final DefaultPaymentDetailsFactory mPaymentDetailsFactory = new DefaultPaymentDetailsFactory();
    private final TransactionActionResponseFactory mTransactionActionResponseFactory = new TransactionActionResponseFactory();
    private final DefaultAccessoryModule mAccessoryModule;
    private final Map<Transaction, CardPayment> mCardPayments = new ConcurrentHashMap<Transaction, CardPayment>();

    private volatile TransactionMode mTransactionMode;
    private volatile BaseMockProvider mGateway;

    private final List<TransactionListener> mTransactionListeners = new CopyOnWriteArrayList<TransactionListener>();
    private final List<TransactionRegisterListener> mTransactionRegisterListeners = new CopyOnWriteArrayList<TransactionRegisterListener>();
    private final List<AccessoryComponentListener> mAccessoryComponentListeners = new CopyOnWriteArrayList<AccessoryComponentListener>();
    private final List<ProviderComponentListener> mProviderComponentListeners = new CopyOnWriteArrayList<ProviderComponentListener>();
    private final List<TransactionLookupWithSessionIdentifierListener> mSessionLookupListeners = new CopyOnWriteArrayList<TransactionLookupWithSessionIdentifierListener>();
    private final List<TransactionLookupWithTransactionIdentifierListener> mTransactionLookupListeners = new CopyOnWriteArrayList<TransactionLookupWithTransactionIdentifierListener>();
    private final List<QueryTransactionsListener> mQueryTransactionsListeners = new CopyOnWriteArrayList<QueryTransactionsListener>();
    private final List<SendCustomerReceiptListener> mSendCustomerReceiptListeners = new CopyOnWriteArrayList<SendCustomerReceiptListener>();

    public DefaultProvider(PlatformToolkit platformToolkit, ProviderOptions providerOptions) {
        mPlatformToolkit = platformToolkit;
        mProviderOptions = providerOptions;
        mAccessoryModule = new DefaultAccessoryModule(this);
        setTransactionMode(TransactionMode.ONLINE);
    }

    public PlatformToolkit getPlatformToolkit() {
        return mPlatformToolkit;
    }

    public ProviderOptions getProviderOptions() {
        return mProviderOptions;
    }

    public ResourceHandler getResourceHandler() {
        return mResourceHandler;
    }

    public DefaultAccessoryModule getAccessoryModule() {
        return mAccessoryModule;
    }

    /**
     * The payment service of the current transaction mode.
     */
    public BaseMockProvider getGateway() {
        return mGateway;
    }

    /**
     * Transactions from here on go to the payment service in this mode.
     */
    public synchronized void setTransactionMode(TransactionMode transactionMode) {
        if (transactionMode != mTransactionMode) {
            mTransactionMode = transactionMode;
            mGateway = new MockTransactionProvider(this, transactionMode);
        }
    }

    @Override
    public LocalizationToolbox getLocalizationToolbox() {
        return mPlatformToolkit.getLocalizationToolbox();
    }

    @Override
    public DefaultPaymentDetailsFactory getPaymentDetailsFactory() {
        return mPaymentDetailsFactory;
    }

    @Override
    public TransactionActionResponseFactory getTransactionActionResponseFactory() {
        return mTransactionActionResponseFactory;
    }

    //region Payment service

    @Override
    public void registerTransaction(TransactionParameters transactionParameters) {
        mGateway.registerTransaction(transactionParameters, new RegisterTransactionListener() {
            @Override
            public void success(Transaction transaction, String sessionIdentifier) {
                for (TransactionRegisterListener listener : mTransactionRegisterListeners) {
                    listener.onTransactionRegisterSuccess(transaction);
                }
            }

            @Override
            public void failure(MposError error) {
                for (TransactionRegisterListener listener : mTransactionRegisterListeners) {
                    listener.onTransactionRegisterFailure(error);
                }
            }
        });
    }

    @Override
    public void lookupTransactionWithSessionIdentifier(String sessionIdentifier) {
        mGateway.lookupTransaction(sessionIdentifier, new TransactionLookupListener() {
            @Override
            public void success(String identifier, Transaction transaction, String sessionIdentifier) {
                for (TransactionLookupWithSessionIdentifierListener listener : mSessionLookupListeners) {
                    listener.onTransactionLookupWithSessionIdentifierSuccess(identifier, transaction);
                }
            }

            @Override
            public void failure(String identifier, MposError error) {
                for (TransactionLookupWithSessionIdentifierListener listener : mSessionLookupListeners) {
                    listener.onTransactionLookupWithSessionIdentifierFailure(identifier, error);
                }
            }
        });
    }

    @Override
    public void lookupTransactionWithTransactionIdentifier(String transactionIdentifier) {
        mGateway.lookupTransaction(transactionIdentifier, new TransactionLookupListener() {
            @Override
            public void success(String identifier, Transaction transaction, String sessionIdentifier) {
                for (TransactionLookupWithTransactionIdentifierListener listener : mTransactionLookupListeners) {
                    listener.onTransactionLookupWithTransactionIdentifierSuccess(identifier, transaction);
                }
            }

            @Override
            public void failure(String identifier, MposError error) {
                for (TransactionLookupWithTransactionIdentifierListener listener : mTransactionLookupListeners) {
                    listener.onTransactionLookupWithTransactionIdentifierFailure(identifier, error);
                }
            }
        });
    }

    /**
     * The stand-in payment service keeps no transaction history, so every query finds none.
     */
    @Override
    public void queryTransactions(final FilterParameters filterParameters, final boolean reverse, final int offset, final int limit) {
        background(new Runnable() {
            @Override
            public void run() {
                for (QueryTransactionsListener listener : mQueryTransactionsListeners) {
                    listener.onQueryTransactionsSuccess(filterParameters, reverse, offset, limit, new ArrayList<Transaction>());
                }
            }
        });
    }

    /**
     * The stand-in payment service takes every receipt; it sends no mail.
     */
    @Override
    public void sendCustomerReceiptForTransaction(final String transactionIdentifier, String email) {
        background(new Runnable() {
            @Override
            public void run() {
                for (SendCustomerReceiptListener listener : mSendCustomerReceiptListeners) {
                    listener.onCustomerReceiptSendSuccess(transactionIdentifier);
                }
            }
        });
    }

    /**
     * Submits the stored offline transactions.
     */
    public void submitTransactionsBatch(final SubmitTransactionsBatchListener listener) {
        mGateway.submitTransactions(new SubmitTransactionsListener() {
            @Override
            public void success(List<SubmittedTransaction> submittedTransactions) {
                listener.onSubmitTransactionsBatchSuccess(submittedTransactions);
            }

            @Override
            public void failure(MposError error) {
                listener.onSubmitTransactionsBatchFailure(error);
            }
        });
    }

    /**
     * The listener is called on the event dispatcher, with the details or the error.
     */
    public void synchronizeConfiguration(final SynchronizeConfigurationProcessListener listener) {
        mGateway.synchronizeConfiguration(new SynchronizeConfigurationListener() {
            @Override
            public void success(final ConfigurationDetails configurationDetails) {
                mPlatformToolkit.getEventDispatcher().fire(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCompleted(configurationDetails, null);
                    }
                });
            }

            @Override
            public void failure(final MposError error) {
                mPlatformToolkit.getEventDispatcher().fire(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCompleted(null, error);
                    }
                });
            }
        });
    }

    //endregion

    //region Card reader

    @Override
    public void startTransaction(Transaction transaction, Accessory accessory) {
        CardPayment payment = new CardPayment((DefaultTransaction) transaction);
        mCardPayments.put(transaction, payment);
        payment.start();
    }

    @Override
    public void continueTransaction(Transaction transaction, TransactionAction action, TransactionActionResponse response) {
        CardPayment payment = mCardPayments.get(transaction);
        if (payment != null) {
            payment.mResponses.offer(response);
        }
    }

    @Override
    public void abortTransaction(Transaction transaction) {
        abort((DefaultTransaction) transaction);
    }

    /**
     * The reason is logged; the transaction ends ABORTED as with any abort.
     */
    @Override
    public void abortTransaction(Transaction transaction, AbortReason reason) {
        Log.i(TAG, "aborting transaction, reason " + reason);
        abort((DefaultTransaction) transaction);
    }

    /**
     * A transaction not yet on the reader ends at once; on the reader it ends once the reader has
     * stopped, if it still can be aborted.
     */
    private void abort(DefaultTransaction transaction) {
        CardPayment payment = mCardPayments.get(transaction);
        if (payment == null) {
            end(transaction, TransactionStatus.ABORTED, TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED, null);
            for (TransactionListener listener : mTransactionListeners) {
                listener.onTransactionAbortSuccess(transaction);
            }
        } else if (!payment.requestAbort()) {
            MposError error = new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE);
            for (TransactionListener listener : mTransactionListeners) {
                listener.onTransactionAbortFailure(transaction, error);
            }
        }
    }

    private void changeState(DefaultTransaction transaction, TransactionState state) {
        transaction.setState(state);
        for (TransactionListener listener : mTransactionListeners) {
            listener.onTransactionStateChange(transaction, state, false);
        }
    }

    private void display(DisplayUpdateType type, DisplayUpdateSupport support, String... lines) {
        for (ProviderComponentListener listener : mProviderComponentListeners) {
            listener.onDisplayUpdate(lines, type, support);
        }
    }

    private void end(DefaultTransaction transaction, TransactionStatus status, TransactionStatusDetailsCodes code, MposError error) {
        transaction.setStatus(status);
        transaction.getStatusDetails().setCode(code);
        transaction.setError(error);
        changeState(transaction, TransactionState.ENDED);
    }

    private static void background(Runnable runnable) {
        new Thread(runnable, "mpos-provider").start();
    }

    /**
     * One transaction on the simulated card reader, run on a thread of its own.
     */
    private class CardPayment implements Runnable {

        private final DefaultTransaction mTransaction;
        private final LinkedBlockingQueue<TransactionActionResponse> mResponses = new LinkedBlockingQueue<TransactionActionResponse>();
        private Thread mThread;
        private volatile boolean mAbortRequested;

        CardPayment(DefaultTransaction transaction) {
            mTransaction = transaction;
        }

        void start() {
            mThread = new Thread(this, "mpos-card-reader");
            mThread.start();
        }

        synchronized boolean requestAbort() {
            if (!mTransaction.canBeAborted()) {
                return false;
            }
            mAbortRequested = true;
            mThread.interrupt();
            return true;
        }

        @Override
        public void run() {
            try {
                pay(DefaultMockConfiguration.getCurrent());
            } catch (InterruptedException e) {
                end(mTransaction, TransactionStatus.ABORTED, TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED, null);
                for (TransactionListener listener : mTransactionListeners) {
                    listener.onTransactionAbortSuccess(mTransaction);
                }
            } finally {
                mCardPayments.remove(mTransaction);
            }
        }

        /**
         * Waits while the transaction can be aborted; an abort ends the wait.
         */
        private void waitAbortable(long millis) throws InterruptedException {
            Thread.sleep(millis);
        }

        /**
         * Waits for the card reader where no abort is taken.
         */
        private void waitBusy(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Log.d(TAG, "card reader busy, abort not taken");
            }
        }

        /**
         * An abort taken while the transaction could be aborted ends it here at the latest.
         */
        private synchronized void state(TransactionState state) throws InterruptedException {
            if (mAbortRequested) {
                throw new InterruptedException();
            }
            changeState(mTransaction, state);
        }

        private TransactionActionResponse requireAction(TransactionState state, TransactionAction action, TransactionActionSupport support) throws InterruptedException {
            state(state);
            for (TransactionListener listener : mTransactionListeners) {
                listener.onTransactionActionRequired(mTransaction, action, support);
            }
            while (true) {
                TransactionActionResponse response = mResponses.take();
                if (response.getAction() == action) {
                    return response;
                }
            }
        }

        private void pay(MockConfiguration config) throws InterruptedException {
            MockConfiguration.PaymentAccessoryBehavior behavior = config.getPaymentAccessoryBehavior();
            boolean pin = config.getPaymentAccessoryOptions().contains(MockConfiguration.PaymentAccessoryOptions.PIN_ASK_OK)
                    || config.getPaymentAccessoryOptions().contains(MockConfiguration.PaymentAccessoryOptions.ONLINE_PIN)
                    || config.getPaymentAccessoryOptions().contains(MockConfiguration.PaymentAccessoryOptions.PIN_WRONG);

            state(TransactionState.AWAITING_CARD);
            display(DisplayUpdateType.TEXT, null, LocalizationPrompt.PRESENT_CARD.getKey());
            waitAbortable(config.getDelayLong());

            // The customer cancels on the reader instead of presenting the card.
            if (behavior == MockConfiguration.PaymentAccessoryBehavior.ABORT && !pin) {
                aborted();
                return;
            }

            state(TransactionState.AWAITING_CARD_IDENTIFICATION);
            readCard(config);
            display(DisplayUpdateType.TEXT, null, LocalizationPrompt.PROCESSING_TRANSACTION.getKey());
            waitBusy(config.getDelayShort());

            if (config.getPaymentAccessorySource() == MockConfiguration.PaymentAccessorySource.ICC_WITH_MULTIPLE_APPS) {
                String scheme = String.valueOf(mTransaction.getPaymentDetails().getScheme());
                List<ApplicationInformation> applications = Arrays.asList(
                        new ApplicationInformation(scheme + " CREDIT"), new ApplicationInformation(scheme + " DEBIT"));
                TransactionActionResponse response = requireAction(TransactionState.AWAITING_APPLICATION_SELECTION,
                        TransactionAction.APPLICATION_SELECTION, new ApplicationSelectionTransactionActionSupport(applications));
                Log.d(TAG, "application selected: " + response.getApplication());
                state(TransactionState.AWAITING_CARD_IDENTIFICATION);
            }

            if (pin) {
                state(TransactionState.AWAITING_PIN);
                for (int digits = 0; digits <= 4; digits++) {
                    display(DisplayUpdateType.PIN, new PinDisplayUpdateSupport(new DefaultPinInformation(digits)));
                    waitBusy(config.getDelayShort());
                }
                if (behavior == MockConfiguration.PaymentAccessoryBehavior.ABORT) {
                    aborted();
                    return;
                }
                if (config.getPaymentAccessoryOptions().contains(MockConfiguration.PaymentAccessoryOptions.PIN_WRONG)) {
                    declined(TransactionStatusDetailsCodes.DECLINED_PIN_WRONG);
                    return;
                }
            }

            switch (behavior) {
                case DECLINE_OFFLINE:
                    declined(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
                    return;
                case ERROR:
                    MposError error = new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Mocked PaymentAccessoryBehavior.ERROR");
                    end(mTransaction, TransactionStatus.ERROR, TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
                    failed(error);
                    return;
                default:
                    break;
            }

            state(TransactionState.AWAITING_EXECUTION);
            GatewayResult executed = execute();
            if (executed.mError != null) {
                failedAtService(executed.mError);
                return;
            }
            if (mTransaction.getStatus() == TransactionStatus.DECLINED) {
                declined(mTransaction.getStatusDetails().getCode());
                return;
            }

            if (mTransaction.getStatus() == TransactionStatus.PENDING) {
                // The card checks the service's answer before it agrees to the payment.
                if (behavior == MockConfiguration.PaymentAccessoryBehavior.DECLINE_ONLINE) {
                    voidAndEnd(TransactionStatus.DECLINED, TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
                    return;
                }
                if ("08".equals(authorisationResponseCode())) {
                    TransactionActionResponse response = requireAction(TransactionState.AWAITING_IDENTIFICATION,
                            TransactionAction.CUSTOMER_IDENTIFICATION, null);
                    if (!response.isAccepted()) {
                        voidAndEnd(TransactionStatus.DECLINED, TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
                        return;
                    }
                }
                if (config.getPaymentAccessoryOptions().contains(MockConfiguration.PaymentAccessoryOptions.ASK_SIGNATURE)) {
                    TransactionActionResponse response = requireAction(TransactionState.AWAITING_SIGNATURE,
                            TransactionAction.CUSTOMER_SIGNATURE, null);
                    if (!response.isAccepted()) {
                        voidAndEnd(TransactionStatus.ABORTED, TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                        return;
                    }
                }
                state(TransactionState.AWAITING_COMPLETION);
                GatewayResult finalized = finalizeAtService();
                if (finalized.mError != null) {
                    failedAtService(finalized.mError);
                    return;
                }
            }

            approved(config);
        }

        /**
         * The card's data as the reader reads it: scheme and source from the configuration, a
         * masked number and an expiry three years ahead.
         */
        private void readCard(MockConfiguration config) {
            DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) mTransaction.getPaymentDetails();
            paymentDetails.setScheme(config.getPaymentDetailsScheme());
            // A contactless read is a read of the chip.
            paymentDetails.setSource(config.getPaymentAccessorySource() == MockConfiguration.PaymentAccessorySource.MAGSTRIPE
                    ? PaymentDetailsSource.MAGNETIC_STRIPE : PaymentDetailsSource.ICC);
            paymentDetails.setMaskedAccountNumber("************0019");
            mTransaction.setCardDetails(new CardDetails("", "************0019", 12, Calendar.getInstance().get(Calendar.YEAR) + 3));
        }

        private String authorisationResponseCode() {
            TlvObject[] arpc = new PaymentDetailsIccWrapper((DefaultPaymentDetails) mTransaction.getPaymentDetails()).getDataArpc();
            if (arpc == null || arpc.length == 0) {
                return null;
            }
            return new String(arpc[0].getValue());
        }

        private GatewayResult execute() {
            final GatewayResult result = new GatewayResult();
            mGateway.executeTransaction(mTransaction, new TransactionExecuteListener() {
                @Override
                public void success(Transaction transaction) {
                    result.done(null);
                }

                @Override
                public void failure(Transaction transaction, MposError error) {
                    result.done(error);
                }
            });
            result.await();
            return result;
        }

        private GatewayResult finalizeAtService() {
            final GatewayResult result = new GatewayResult();
            mGateway.finalizeTransaction(mTransaction, getLocalizationToolbox().getLocale(), new FinalizeTransactionListener() {
                @Override
                public void success(Transaction transaction) {
                    result.done(null);
                }

                @Override
                public void failure(Transaction transaction, MposError error) {
                    result.done(error);
                }
            });
            result.await();
            return result;
        }

        /**
         * The payment service voids the transaction; if that fails the transaction fails.
         */
        private void voidAndEnd(TransactionStatus status, TransactionStatusDetailsCodes code) {
            final GatewayResult result = new GatewayResult();
            mGateway.voidTransaction(mTransaction, getLocalizationToolbox().getLocale(), new VoidTransactionListener() {
                @Override
                public void success(Transaction transaction) {
                    result.done(null);
                }

                @Override
                public void failure(Transaction transaction, MposError error) {
                    result.done(error);
                }
            });
            result.await();
            if (result.mError != null) {
                failedAtService(result.mError);
            } else if (status == TransactionStatus.ABORTED) {
                aborted();
            } else {
                declined(code);
            }
        }

        private void approved(MockConfiguration config) throws InterruptedException {
            // The payment service's approval: its identifier and an authorization code.
            mTransaction.setClearingDetails(new ClearingDetails(mTransaction.getIdentifier(),
                    String.format("%06d", new Random().nextInt(1000000))));
            if (mTransaction.getPaymentDetails().getSource() == PaymentDetailsSource.ICC) {
                state(TransactionState.AWAITING_CARD_REMOVAL);
                display(DisplayUpdateType.TEXT, null, LocalizationPrompt.REMOVE_CARD_WITH_STATUS.getKey());
                waitBusy(config.getDelayShort());
            }
            end(mTransaction, mTransaction.getStatus(), mTransaction.getStatusDetails().getCode(), null);
            for (TransactionListener listener : mTransactionListeners) {
                listener.onTransactionApproved(mTransaction);
            }
        }

        private void declined(TransactionStatusDetailsCodes code) {
            end(mTransaction, TransactionStatus.DECLINED, code, null);
            for (TransactionListener listener : mTransactionListeners) {
                listener.onTransactionDeclined(mTransaction);
            }
        }

        private void aborted() {
            end(mTransaction, TransactionStatus.ABORTED, TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED, null);
            for (TransactionListener listener : mTransactionListeners) {
                listener.onTransactionAborted(mTransaction);
            }
        }

        /**
         * A timeout of the payment service leaves the result unknown (INCONCLUSIVE).
         */
        private void failedAtService(MposError error) {
            if (error.getErrorType() == ErrorType.SERVER_TIMEOUT) {
                end(mTransaction, TransactionStatus.INCONCLUSIVE, TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT, error);
            } else {
                end(mTransaction, TransactionStatus.ERROR, mTransaction.getStatusDetails().getCode(), error);
            }
            failed(error);
        }

        private void failed(MposError error) {
            for (TransactionListener listener : mTransactionListeners) {
                listener.onTransactionFailure(mTransaction, error);
            }
        }
    }

    /**
     * Waits for one answer of the payment service.
     */
    private static class GatewayResult {

        private final CountDownLatch mLatch = new CountDownLatch(1);
        private volatile MposError mError;

        void done(MposError error) {
            mError = error;
            mLatch.countDown();
        }

        void await() {
            boolean interrupted = false;
            while (true) {
                try {
                    mLatch.await();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Log.d(TAG, "card reader busy, abort not taken");
            }
        }
    }

    //endregion

    //region Listeners

    @Override
    public void addTransactionListener(TransactionListener listener) {
        mTransactionListeners.add(listener);
    }

    @Override
    public void removeTransactionListener(TransactionListener listener) {
        mTransactionListeners.remove(listener);
    }

    @Override
    public void addTransactionRegisterListener(TransactionRegisterListener listener) {
        mTransactionRegisterListeners.add(listener);
    }

    @Override
    public void removeTransactionRegisterListener(TransactionRegisterListener listener) {
        mTransactionRegisterListeners.remove(listener);
    }

    @Override
    public void addAccessoryComponentListener(AccessoryComponentListener listener) {
        mAccessoryComponentListeners.add(listener);
    }

    @Override
    public void removeAccessoryComponentListener(AccessoryComponentListener listener) {
        mAccessoryComponentListeners.remove(listener);
    }

    @Override
    public void addProviderComponentListener(ProviderComponentListener listener) {
        mProviderComponentListeners.add(listener);
    }

    @Override
    public void removeProviderComponentListener(ProviderComponentListener listener) {
        mProviderComponentListeners.remove(listener);
    }

    @Override
    public void addTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener listener) {
        mSessionLookupListeners.add(listener);
    }

    @Override
    public void removeTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener listener) {
        mSessionLookupListeners.remove(listener);
    }

    @Override
    public void addTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener listener) {
        mTransactionLookupListeners.add(listener);
    }

    @Override
    public void removeTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener listener) {
        mTransactionLookupListeners.remove(listener);
    }

    @Override
    public void addQueryTransactionsListener(QueryTransactionsListener listener) {
        mQueryTransactionsListeners.add(listener);
    }

    @Override
    public void removeQueryTransactionsListener(QueryTransactionsListener listener) {
        mQueryTransactionsListeners.remove(listener);
    }

    @Override
    public void addSendCustomerReceiptListener(SendCustomerReceiptListener listener) {
        mSendCustomerReceiptListeners.add(listener);
    }

    @Override
    public void removeSendCustomerReceiptListener(SendCustomerReceiptListener listener) {
        mSendCustomerReceiptListeners.remove(listener);
    }

    //endregion
}
