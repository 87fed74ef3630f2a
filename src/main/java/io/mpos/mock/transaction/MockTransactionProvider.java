/*
 * Simulates a payment gateway: each operation runs on a Bolts background task, sleeps for a
 * configured short or long delay, then reads the current mock configuration to decide between the
 * listener's failure and success callbacks. Transactions come from a factory and are then changed
 * in place through a shared status-mapping helper, DCC defaulting and receipt generation; in flows
 * that produce receipts, they are built just before success is reported. The transaction mode
 * fixed at construction picks ACCEPTED over APPROVED in several flows and blocks partial offline
 * refunds. Registration and both refund flows also push whitelist and processing-option data into
 * the provider's resource handler, and lookup pushes processing options only.
 */
package io.mpos.mock.transaction;

import bolts.Task;

import io.mpos.internal.mock.transaction.helper.MockProcessingOptionsFactory;
import io.mpos.internal.mock.transaction.helper.MockReceiptFactory;
import io.mpos.internal.mock.transaction.helper.MockTransactionFactory;
import io.mpos.internal.mock.transaction.helper.MockWhitelistMapper;
import io.mpos.internal.gateway.BaseMockProvider;
import io.mpos.internal.gateway.listener.ExecuteTransactionListener;
import io.mpos.internal.gateway.listener.FinalizeTransactionListener;
import io.mpos.internal.gateway.listener.RefundTransactionListener;
import io.mpos.internal.gateway.listener.RegisterTransactionListener;
import io.mpos.internal.gateway.listener.SubmitTransactionsListener;
import io.mpos.internal.gateway.listener.SynchronizeConfigurationListener;
import io.mpos.internal.gateway.listener.TransactionExecuteListener;
import io.mpos.internal.gateway.listener.TransactionLookupListener;
import io.mpos.internal.gateway.listener.VoidTransactionListener;
import io.mpos.internal.processing.ProcessingOptionsContainer;
import io.mpos.offline.configuration.OfflineConfigurationDetails;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.mockconfig.DefaultMockConfiguration;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultDccDetails;
import io.mpos.shared.transactions.DefaultProcessingDetails;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultRefundTransaction;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAuthorisationResponseCode;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactionprovider.offline.OfflineModuleStatus;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DccLookupStatus;
import io.mpos.transactions.DccStatus;
import io.mpos.transactions.DccStatusDetails;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.offline.SubmittedTransaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

public class MockTransactionProvider extends BaseMockProvider {

    /**
     * Fixed for the provider's lifetime. OFFLINE makes the successful outcome ACCEPTED instead of
     * APPROVED in execute, finalize and cleared refunds, and makes refunds with an explicit amount
     * fail; it is also passed to the factory for every created transaction.
     */
    private TransactionMode transactionMode;

    private MockTransactionFactory transactionFactory;

    private MockReceiptFactory receiptFactory;

    private MockWhitelistMapper whitelistMapper;

    private MockProcessingOptionsFactory processingOptionsFactory;

    /**
     * Captured once at construction and used only to build processing-option containers. Every
     * behaviour decision instead re-reads DefaultMockConfiguration.getCurrent() inside each call,
     * so changes made to the current configuration after construction affect behaviours but not
     * processing options.
     */
    private MockConfiguration configuration;

    public MockTransactionProvider(Provider provider, TransactionMode transactionMode) {
        super(provider);
        this.transactionMode = transactionMode;
        // Uses the provider field set by the superclass constructor, so it must come after the
        // super call.
        transactionFactory = new MockTransactionFactory(this.provider.getPaymentDetailsFactory());
        receiptFactory = new MockReceiptFactory();
        whitelistMapper = new MockWhitelistMapper(provider);
        processingOptionsFactory = new MockProcessingOptionsFactory();
        configuration = DefaultMockConfiguration.getCurrent();
    }

    /**
     * Fills the transaction's DCC details in place. For APPLIED or NOT_APPLIED behaviour, each
     * field takes the configured value unless it still equals what a fresh DefaultDccDetails
     * holds, in which case a fixed default is used. Any other behaviour marks DCC as not
     * available.
     */
    private void applyDccBehaviour(final DefaultDccDetails receivedDccDetails, final MockConfiguration mockConfiguration, final Transaction transaction) {

            // Only APPLIED counts as available; NOT_APPLIED still gets the full set of defaults
            // but with NOT_APPLIED status and status details.
            boolean isDccAvailable = false;
            if (mockConfiguration.getDccBehaviour() == MockConfiguration.DccBehavior.APPLIED) {
                isDccAvailable = true;
            }

            DefaultDccDetails inputDccDetails = (DefaultDccDetails) mockConfiguration.getDccDetails();
            // Serves only as the reference for "not configured": a field is treated as unset when
            // it matches this fresh instance.
            DefaultDccDetails emptyDccDetails = new DefaultDccDetails();

            if (matchesDccBehavior(mockConfiguration.getDccBehaviour(), MockConfiguration.DccBehavior.APPLIED, MockConfiguration.DccBehavior.NOT_APPLIED)) {
                receivedDccDetails.setStatus(isSameEnum(inputDccDetails.getStatus(), emptyDccDetails.getStatus()) ? (isDccAvailable ? DccStatus.APPLIED : DccStatus.NOT_APPLIED) : inputDccDetails.getStatus());
                // Example: an unconfigured converted amount on a transaction of 10.00 becomes
                // 10.00 × 2.13 = 21.3000 (BigDecimal multiplication adds the scales, 2 + 2 = 4).
                // Comparison is by BigDecimal.equals, which is scale-sensitive, so 1.0 and 1.00
                // are treated as different values.
                receivedDccDetails.setConvertedAmount(isSameAmount(inputDccDetails.getConvertedAmount(), emptyDccDetails.getConvertedAmount()) ? transaction.getAmount().multiply(new BigDecimal("2.13")) : inputDccDetails.getConvertedAmount());
                receivedDccDetails.setSupportedSchemes(isSameEnumSet(inputDccDetails.getSupportedSchemes(), emptyDccDetails.getSupportedSchemes()) ? EnumSet.of(PaymentDetailsScheme.MASTERCARD, PaymentDetailsScheme.VISA) : inputDccDetails.getSupportedSchemes());
                receivedDccDetails.setDccLookupStatus(isSameEnum(inputDccDetails.getLookupStatus(), emptyDccDetails.getLookupStatus()) ? DccLookupStatus.SUCCESSFUL : inputDccDetails.getLookupStatus());
                receivedDccDetails.setConvertedCurrency(isSameEnum(inputDccDetails.getConvertedCurrency(), emptyDccDetails.getConvertedCurrency()) ? Currency.USD : inputDccDetails.getConvertedCurrency());
                receivedDccDetails.setStatusDetails(isSameEnum(inputDccDetails.getStatusDetails(), emptyDccDetails.getStatusDetails()) ? (isDccAvailable?DccStatusDetails.APPLIED:DccStatusDetails.NOT_APPLIED) : inputDccDetails.getStatusDetails());
                receivedDccDetails.setMarkup(isSameAmount(inputDccDetails.getMarkup(), emptyDccDetails.getMarkup()) ? new BigDecimal("1.41") : inputDccDetails.getMarkup());
                receivedDccDetails.setRate(isSameAmount(inputDccDetails.getRate(), emptyDccDetails.getRate()) ? new BigDecimal("2.13") : inputDccDetails.getRate());

                // Checked after defaulting, so it covers both configured and derived values.
                // Example: a transaction amount of 0 with no configured converted amount gives 0 ×
                // 2.13 = 0, which overrides the status to ERROR. A rate or markup of exactly zero
                // is still accepted; only the converted amount must be strictly positive.
                if (receivedDccDetails.getConvertedAmount().compareTo(BigDecimal.ZERO) <= 0 ||
                        receivedDccDetails.getRate().compareTo(BigDecimal.ZERO) < 0 ||
                        receivedDccDetails.getMarkup().compareTo(BigDecimal.ZERO) < 0) {
                    receivedDccDetails.setStatus(DccStatus.ERROR);
                    receivedDccDetails.setStatusDetails(DccStatusDetails.ERROR_DCC_QUERY_SERVER);
                }
            } else {
                receivedDccDetails.setStatus(DccStatus.NOT_AVAILABLE);
                receivedDccDetails.setStatusDetails(DccStatusDetails.NOT_AVAILABLE);
            }
    }

    /**
     * Sets both the top-level status and a matching status-details code, so callers never update
     * one without the other. UNKNOWN collapses to INITIALIZED, INCONCLUSIVE is paired with a
     * server-timeout code, and any status not listed leaves the transaction unchanged.
     */
    private void setTransactionStatus(final DefaultTransaction transaction, final TransactionStatus newStatus) {
        switch (newStatus) {
            case UNKNOWN:
            case INITIALIZED:
                transaction.setStatus(TransactionStatus.INITIALIZED);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR);
                break;

            case PENDING:
                transaction.setStatus(TransactionStatus.PENDING);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION);
                break;

            case APPROVED:
                transaction.setStatus(TransactionStatus.APPROVED);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.APPROVED);
                break;

            case ACCEPTED:
                transaction.setStatus(TransactionStatus.ACCEPTED);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
                break;

            case DECLINED:
                transaction.setStatus(TransactionStatus.DECLINED);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_PROCESSOR);
                break;

            case ERROR:
                transaction.setStatus(TransactionStatus.ERROR);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS);
                break;

            case INCONCLUSIVE:
                transaction.setStatus(TransactionStatus.INCONCLUSIVE);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT);
                break;

            case ABORTED:
                transaction.setStatus(TransactionStatus.ABORTED);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                break;

            default:
                break;
        }
    }

    /**
     * Replaces both receipts from the transaction as it stands at call time. Every caller invokes
     * it after its last change to the transaction and right before reporting success.
     */
    private void generateReceipts(final Locale locale, final DefaultTransaction transaction) {
        transaction.setCustomerReceipt(receiptFactory.createCustomerReceipt(locale, transaction));
        transaction.setMerchantReceipt(receiptFactory.createMerchantReceipt(locale, transaction));
    }

    /**
     * Returns true when the tested behaviour equals any of the given ones, and false for an empty
     * list. The tested value must not be null, since equals is called on it.
     */
    private boolean matchesDccBehavior(final MockConfiguration.DccBehavior testedDccBehaviour, final MockConfiguration.DccBehavior... matchingDccBehaviours) {
        boolean matches = false;
        for (MockConfiguration.DccBehavior dccBehaviour : matchingDccBehaviours) {
            if (testedDccBehaviour.equals(dccBehaviour)) {
                matches = true;
            }
        }
        return matches;
    }

    /**
     * Null-safe equality: two nulls match, and a null first argument against a non-null second
     * does not. The three helpers differ only in parameter type.
     */
    private static boolean isSameEnum(Enum first, Enum second) {
        return (first == null && second == null) || (first != null && first.equals(second));
    }

    private static boolean isSameAmount(BigDecimal first, BigDecimal second) {
        return (first == null && second == null) || (first != null && first.equals(second));
    }

    private static boolean isSameEnumSet(EnumSet first, EnumSet second) {
        return (first == null && second == null) || (first != null && first.equals(second));
    }

    @Override
    public void submitTransactions(final SubmitTransactionsListener listener) {

        // The listener is called on the background thread, never on the caller's thread.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {

                final MockConfiguration config = DefaultMockConfiguration.getCurrent();
                try {
                    Thread.sleep(config.getDelayShort());
                } catch (InterruptedException e) {
                    // An interrupted sleep is only printed; the operation then continues with its
                    // normal outcome.
                    e.printStackTrace();
                }

                List<SubmittedTransaction> submittedTransactions= new ArrayList<SubmittedTransaction>();

                // ERROR reports SERVER_UNAVAILABLE; SUCCESS and PENDING_MANUAL_REVIEW each report
                // a list with exactly one submitted transaction, carrying the matching
                // status-details code. Any other behaviour value calls neither callback.
                switch (config.getSubmitTransactionBehavior()) {
                    case ERROR:
                        DefaultMposError error = new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Mocked SubmitTransactionsBatchBehavior.ERROR");
                        listener.failure(error);
                        break;
                    case SUCCESS:
                        submittedTransactions.add(transactionFactory.createSubmittedTransaction(TransactionStatusDetailsCodes.APPROVED));
                        listener.success(submittedTransactions);
                        break;
                    case PENDING_MANUAL_REVIEW:
                        submittedTransactions.add(transactionFactory.createSubmittedTransaction(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW));
                        listener.success(submittedTransactions);
                        break;
                    default:
                        break;

                }

                return null;
            }
        });
    }

    @Override
    public void synchronizeConfiguration(final SynchronizeConfigurationListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {

                final MockConfiguration config = DefaultMockConfiguration.getCurrent();

                try {
                    Thread.sleep(config.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (config.getSynchronizeConfigurationBehavior() == MockConfiguration.SynchronizeConfigurationBehavior.ERROR) {
                    DefaultMposError error = new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Mocked SynchronizeConfigurationBehavior.ERROR");
                    listener.failure(error);
                    return null;
                }
                else {
                    // Offline support is reported as ENABLED only when the configuration lists the
                    // OFFLINE_TRANSACTIONS gateway feature; otherwise it stays DISABLED.
                    OfflineModuleStatus offlineModuleStatus = OfflineModuleStatus.DISABLED;
                    if (config.getSupportedGatewayFeatures().contains(MockConfiguration.GatewayFeature.OFFLINE_TRANSACTIONS)) {
                        offlineModuleStatus = OfflineModuleStatus.ENABLED;
                    }
                    OfflineConfigurationDetails configurationDetails = new OfflineConfigurationDetails(offlineModuleStatus);
                    listener.success(configurationDetails);
                }

                return null;
            }
        });
    }

    @Override
    public void initialize(final GenericOperationSuccessFailureListener<BaseMockProvider, Void> listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                final MockConfiguration config = DefaultMockConfiguration.getCurrent();
                try {
                    Thread.sleep(config.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The outer instance is named explicitly because a bare "this" here would be the
                // anonymous Callable. This path always ends in success after the short delay.
                listener.onOperationSuccess(MockTransactionProvider.this, null);
                return null;
            }
        });
    }

    @Override
    public void executeTransaction(final Transaction transaction, final TransactionExecuteListener listener) {
        // Delegates with the locale from the provider's localization toolbox, so both entry points
        // share one implementation.
        executeTransactionLocalized(transaction, provider.getLocalizationToolbox().getLocale(), listener);
    }

    @Override
    public void executeTransactionLocalized(final Transaction transaction, final Locale locale, final TransactionExecuteListener listener) {

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                // The cast requires the caller to pass a DefaultTransaction; the status, DCC and
                // receipt steps below change this same object in place.
                DefaultTransaction myDefaultTransaction = (DefaultTransaction) transaction;
                final MockConfiguration config = DefaultMockConfiguration.getCurrent();

                try {
                    Thread.sleep(config.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Both failure paths return before touching the transaction, so its status stays
                // as it was when the call started.
                if (config.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                    DefaultMposError error = new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked GatewayBehavior.ERROR_DURING_EXECUTE");
                    listener.failure(transaction, error);
                    return null;
                }
                else if (config.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE) {
                    DefaultMposError error = new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Mocked GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE");
                    listener.failure(transaction, error);
                    return null;
                }
                else {
                    // Response code placed into the authorisation response tag on the
                    // approve-early and pending paths; it is "00" unless the
                    // REQUIRE_IDENTIFICATION gateway option is set, in which case it is "08".
                    String value = "00";
                    if (config.getGatewayOptions().contains(MockConfiguration.GatewayOptions.REQUIRE_IDENTIFICATION)) {
                        value = "08";
                    }

                    // Early approval needs APPROVE_EARLY plus at least one of these: a non-chip
                    // card source, a refund type, or the QUICK_CHIP workflow. For example,
                    // APPROVE_EARLY with a chip card on a plain charge without QUICK_CHIP does not
                    // qualify and falls through to the pending branch.
                    if ((config.getGatewayBehavior() == MockConfiguration.GatewayBehavior.APPROVE_EARLY) &&
                            (transaction.getPaymentDetails().getSource() != PaymentDetailsSource.ICC || transaction.getType().isRefund() ||
                                    config.getProcessingWorkflowBehaviors().contains(MockConfiguration.ProcessingWorkflowBehavior.QUICK_CHIP))
                            ) {

                        final TransactionStatus validStatus = transactionMode == TransactionMode.OFFLINE ? TransactionStatus.ACCEPTED : TransactionStatus.APPROVED;

                        setTransactionStatus(myDefaultTransaction, validStatus);
                        // Wraps the transaction's own payment details, so the response tag is
                        // stored on the transaction rather than on a copy.
                        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                        wrapper.setDataArpc(new TlvObject[]{TagAuthorisationResponseCode.create(EnDecodeHelper.toAscii(value))});
                    }
                    else if (config.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                        setTransactionStatus(myDefaultTransaction, TransactionStatus.DECLINED);
                        myDefaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_PROCESSOR);
                    }
                    // this is a not approved state
                    else {
                        // Leaves the transaction awaiting finalization; finalizeTransaction later
                        // moves it to ACCEPTED or APPROVED.
                        setTransactionStatus(myDefaultTransaction, TransactionStatus.PENDING);

                        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                        wrapper.setDataArpc(new TlvObject[]{TagAuthorisationResponseCode.create(EnDecodeHelper.toAscii(value))});
                    }

                    //Apply DCC
                    DefaultDccDetails defaultDccDetails = (DefaultDccDetails) myDefaultTransaction.getDccDetails();
                    // Runs on every non-error path, including DECLINE, and requires the
                    // transaction to already hold DefaultDccDetails, since the object is cast and
                    // changed in place.
                    applyDccBehaviour(defaultDccDetails, config, transaction);

                    // Fixed timestamp and identifier strings, identical for every executed
                    // transaction.
                    DefaultProcessingDetails processingDetails = new DefaultProcessingDetails("2013-05-23 13:13:43", "96e433b0-cf74-11e2-8b8b-0800200c9a66");
                    ((DefaultTransaction) transaction).setProcessingDetails(processingDetails);
                    generateReceipts(locale, myDefaultTransaction);
                    // The same transaction instance passed in is handed back, now carrying status,
                    // DCC details, processing details and receipts.
                    listener.success(transaction);
                }

                return null;
            }
        });
    }

    @Override
    public void finalizeTransaction(final Transaction transaction, final Locale locale, final FinalizeTransactionListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                final MockConfiguration config = DefaultMockConfiguration.getCurrent();

                try {
                    Thread.sleep(config.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                DefaultTransaction myDefaultTransaction = (DefaultTransaction) transaction;

                // Both failure branches set the status to ERROR before reporting failure, so the
                // listener sees the updated transaction.
                if (config.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID) {
                    setTransactionStatus(myDefaultTransaction, TransactionStatus.ERROR);
                    DefaultMposError error = new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID");
                    listener.failure(transaction, error);
                }
                else if (config.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID ||
                         config.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE) {
                    setTransactionStatus(myDefaultTransaction, TransactionStatus.ERROR);
                    DefaultMposError error = new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Mocked GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID");
                    listener.failure(transaction, error);
                }
                else {

                    // Finalization ends in ACCEPTED for offline mode and APPROVED otherwise,
                    // whatever status execute left.
                    final TransactionStatus validStatus = transactionMode == TransactionMode.OFFLINE ? TransactionStatus.ACCEPTED : TransactionStatus.APPROVED;
                    setTransactionStatus(myDefaultTransaction, validStatus);

                    // Mark transaction as finalized
                    myDefaultTransaction.setCaptured(myDefaultTransaction.isAutoCapture());

                    // add some fake refund details

                    DefaultRefundDetails refundDetails = new DefaultRefundDetails();
                    // Every finalized transaction is reported as refundable, both partially and in
                    // full, through any card.
                    refundDetails.setRefundDetailsProcesses(EnumSet.of(RefundDetailsProcess.ANY_CARD));
                    refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL);

                    myDefaultTransaction.setRefundDetails(refundDetails);

                    generateReceipts(locale, myDefaultTransaction);

                    listener.success(transaction);
                }
                return null;
            }
        });
    }

    @Override
    public void voidTransaction(final Transaction transaction, final Locale locale, final VoidTransactionListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                final MockConfiguration config = DefaultMockConfiguration.getCurrent();
                DefaultTransaction myDefaultTransaction = (DefaultTransaction) transaction;

                try {
                    Thread.sleep(config.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The failure branches mirror finalizeTransaction: status becomes ERROR, and the
                // error type separates a plain error from a timeout.
                if (config.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID) {
                    setTransactionStatus(myDefaultTransaction, TransactionStatus.ERROR);
                    DefaultMposError error = new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE");
                    listener.failure(transaction, error);
                }
                else if (config.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID ||
                        config.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE) {
                    setTransactionStatus(myDefaultTransaction, TransactionStatus.ERROR);
                    DefaultMposError error = new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Mocked GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID");
                    listener.failure(transaction, error);
                }
                else {
                    // Mark transaction as finalized
                    myDefaultTransaction.setCaptured(myDefaultTransaction.isAutoCapture());

                    // A successful void leaves the status untouched; only the captured flag and
                    // the receipts change.
                    generateReceipts(locale, myDefaultTransaction);

                    listener.success(transaction);
                }
                return null;
            }
        });
    }

    @Override
    public void registerTransaction(final TransactionParameters parameters, final RegisterTransactionListener listener) {
        Task.callInBackground(new Callable<Object>() {
            public Object call() {
                // The cast requires the current configuration to be a DefaultMockConfiguration.
                // The requested amount is applied to it before the delay and before any behaviour
                // is read.
                final DefaultMockConfiguration config = (DefaultMockConfiguration) DefaultMockConfiguration.getCurrent();
                config.applyAmount(parameters.getAmount());

                try {
                    Thread.sleep(config.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (config.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_REGISTER)) {
                    DefaultMposError error = new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_REGISTER");
                    listener.failure(error);
                    return null;
                }

                // Created with no identifier and no referenced identifier, using the provider's
                // transaction mode.
                DefaultTransaction transaction = transactionFactory.createTransaction(parameters, null, null, transactionMode);
                // APPROVE_EARLY routes execution internally; every other behaviour uses the
                // external route.
                transaction.setExecuteRoute(config.getGatewayBehavior() == MockConfiguration.GatewayBehavior.APPROVE_EARLY ?
                                            TransactionExecuteRoute.INTERNAL : TransactionExecuteRoute.EXTERNAL);

                ((DefaultProvider) provider).getResourceHandler().updateWhitelist(whitelistMapper.map(config.getWhitelistBehavior()));

                // Built from the construction-time configuration rather than the per-call one read
                // above.
                ProcessingOptionsContainer container = processingOptionsFactory.create(configuration);
                ((DefaultProvider) provider).getResourceHandler().setProcessingOptionsContainer(container);

                // Success passes null as the second argument, on every successful registration.
                listener.success(transaction, null);

                return null;
            }
        });
    }

    @Override
    public void createAndExecuteTransaction(final TransactionParameters parameters, final Locale locale, final ExecuteTransactionListener listener) {
        Task.callInBackground(new Callable<Object>() {
            public Object call() {

                final MockConfiguration config = DefaultMockConfiguration.getCurrent();

                // Unlike the other operations, an interrupted sleep here is reported to the
                // listener as a SERVER_UNAVAILABLE failure instead of being ignored.
                try {
                    Thread.sleep(config.getDelayLong());

                    // ERROR_DURING_EXECUTE is the only behaviour that fails this combined call;
                    // every other one, including DECLINE, produces an approved transaction.
                    if (config.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                        DefaultMposError error = new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE");
                        listener.failure(error);
                        return null;
                    }

                    // The referenced transaction identifier from the parameters goes straight to
                    // the factory.
                    DefaultTransaction transaction = transactionFactory.createTransaction(parameters, null, parameters.getReferencedTransactionIdentifier(), transactionMode);
                    // Always captured and always APPROVED, in online and offline mode alike,
                    // unlike the mode-dependent status in finalizeTransaction.
                    transaction.setCaptured(true);
                    setTransactionStatus(transaction, TransactionStatus.APPROVED);
                    generateReceipts(locale, transaction);
                    listener.success(transaction);
                    return null;
                } catch (InterruptedException e) {
                    DefaultMposError error = new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Interrupted");
                    listener.failure(error);
                    return null;
                }
            }
        });
    }

    @Override
    public void refundTransaction(final TransactionParameters parameters, final Locale locale, final RefundTransactionListener listener) {
        Task.callInBackground(new Callable<Object>() {
            public Object call() {

                final MockConfiguration config = DefaultMockConfiguration.getCurrent();

                try {
                    Thread.sleep(config.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // In offline mode only full refunds are possible: any non-null amount in the
                // parameters is taken as a partial refund and rejected.
                if (transactionMode == TransactionMode.OFFLINE && parameters.getAmount() != null) {
                    DefaultMposError error = new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Cannot partially refund an offline transaction");
                    listener.failure(error);
                    return null;
                }

                // Created without an identifier; the referenced identifier is set afterwards, so
                // it points at the transaction being refunded.
                DefaultTransaction transaction = transactionFactory.createTransaction(parameters, null, null, transactionMode);
                transaction.setReferencedTransactionIdentifier(parameters.getReferencedTransactionIdentifier());

                ((DefaultProvider) provider).getResourceHandler().updateWhitelist(whitelistMapper.map(config.getWhitelistBehavior()));

                ProcessingOptionsContainer container = processingOptionsFactory.create(configuration);
                ((DefaultProvider) provider).getResourceHandler().setProcessingOptionsContainer(container);

                // A declined refund is still reported through success, with DECLINED status;
                // refundClearedTransaction reports DECLINE as a failure instead. The status here
                // is APPROVED in offline mode too.
                if (config.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                    setTransactionStatus(transaction, TransactionStatus.DECLINED);
                }
                else {
                    setTransactionStatus(transaction, TransactionStatus.APPROVED);
                }
                // Receipts are generated for both declined and approved refunds.
                generateReceipts(locale, transaction);
                listener.success(transaction);

                return null;
            }
        });
    }

    @Override
    public void lookupTransaction(final String transactionIdentifier, final TransactionLookupListener listener) {
        Task.callInBackground(new Callable<Object>() {
            public Object call() {
                final MockConfiguration config = DefaultMockConfiguration.getCurrent();

                ((DefaultMockConfiguration) config).applyAmount(DefaultMockConfiguration.AMOUNT_DEFAULT);
                // The looked-up transaction always has the fixed default amount in EUR, whatever
                // identifier is requested; the same default is applied to the configuration first.
                final TransactionParameters parameters = new TransactionParameters.Builder().charge(DefaultMockConfiguration.AMOUNT_DEFAULT, Currency.EUR).subject("mock subject").customIdentifier("mockcustomIdentifier").build();

                try {
                    Thread.sleep(config.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The failure callback echoes the requested identifier so the caller can match it
                // to its lookup.
                if (config.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_LOOKUP)) {
                    DefaultMposError error = new DefaultMposError(ErrorType.SERVER_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_LOOKUP");
                    listener.failure(transactionIdentifier, error);
                    return null;
                }

                // The requested identifier becomes the new transaction's identifier. Unlike
                // registration and refunds, lookup does not update the whitelist.
                DefaultTransaction transaction = transactionFactory.createTransaction(parameters, transactionIdentifier, null, transactionMode);

                ProcessingOptionsContainer container = processingOptionsFactory.create(configuration);
                ((DefaultProvider) provider).getResourceHandler().setProcessingOptionsContainer(container);

                // Success also echoes the identifier and passes null as the third argument.
                listener.success(transactionIdentifier, transaction, null);

                return null;
            }
        });
    }

    @Override
    public void refundClearedTransaction(final TransactionParameters parameters, final Locale locale, final RefundTransactionListener listener) {
        Task.callInBackground(new Callable<Object>() {
            public Object call() {

                final MockConfiguration config = DefaultMockConfiguration.getCurrent();

                try {
                    Thread.sleep(config.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Same offline partial-refund rule as refundTransaction, checked before the
                // decline check, so an offline partial request fails with this message even when
                // DECLINE is configured.
                if (transactionMode == TransactionMode.OFFLINE && parameters.getAmount() != null) {
                    DefaultMposError error = new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Cannot partially refund an offline transaction");
                    listener.failure(error);
                    return null;
                }

                // Here DECLINE ends in a TRANSACTION_DECLINED failure and no transaction is
                // created.
                if (config.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                    DefaultMposError error = new DefaultMposError(ErrorType.TRANSACTION_DECLINED, "Refund was declined");
                    listener.failure(error);
                    return null;
                }

                DefaultTransaction transaction = transactionFactory.createTransaction(parameters, null, null, transactionMode);
                // The returned transaction takes the referenced identifier as its own, so it
                // stands for the original cleared transaction; the refund itself appears as an
                // entry in its refund details.
                transaction.setIdentifier(parameters.getReferencedTransactionIdentifier());

                ((DefaultProvider) provider).getResourceHandler().updateWhitelist(whitelistMapper.map(config.getWhitelistBehavior()));

                ProcessingOptionsContainer container = processingOptionsFactory.create(configuration);
                ((DefaultProvider) provider).getResourceHandler().setProcessingOptionsContainer(container);

                // The one status is applied to both the original transaction and its refund entry:
                // ACCEPTED offline, APPROVED online.
                TransactionStatus status = transactionMode == TransactionMode.OFFLINE ? TransactionStatus.ACCEPTED : TransactionStatus.APPROVED;

                setTransactionStatus(transaction, status);

                //create a refund transaction for returning to the user
                DefaultRefundTransaction refundTransaction = new DefaultRefundTransaction();
                refundTransaction.setStatus(status);
                // The refund amount and currency are copied from the created transaction, so a
                // full refund of the stated amount is always recorded.
                refundTransaction.setAmount(transaction.getAmount());
                refundTransaction.setCurrency(transaction.getCurrency());
                refundTransaction.setCode(RefundTransactionCode.REFUND_AFTER_CLEARING);
                // The refund entry is typed REFUND and tagged with REFUND_AFTER_CLEARING.
                refundTransaction.setType(TransactionType.REFUND);
                // Each call produces a fresh random identifier for the refund entry.
                refundTransaction.setIdentifier(UUID.randomUUID().toString());

                //create refund details for the transaction
                DefaultRefundDetails refundDetails = new DefaultRefundDetails();
                // Marked REFUNDED with an empty set of refund processes, so no further refund is
                // offered, unlike the partial-and-full refundability set by finalizeTransaction.
                refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDED);
                refundDetails.setRefundDetailsProcesses(EnumSet.noneOf(RefundDetailsProcess.class));
                // Collections.singletonList yields an immutable one-element list.
                refundDetails.setRefundTransactions(Collections.singletonList(refundTransaction));
                transaction.setRefundDetails(refundDetails);

                generateReceipts(locale, transaction);
                listener.success(transaction);

                return null;
            }
        });
    }

}
