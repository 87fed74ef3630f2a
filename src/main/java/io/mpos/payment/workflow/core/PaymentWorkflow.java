package io.mpos.payment.workflow.core;

import bolts.Continuation;
import bolts.Task;

import io.mpos.payment.processing.ProcessingOptionsContainer;
import io.mpos.payment.processing.options.CvmType;
import io.mpos.payment.errors.ErrorHelper;
import io.mpos.payment.workflow.BaseWorkflow;
import io.mpos.payment.workflow.TransactionWorkflow;
import io.mpos.payment.workflow.fragments.AccessoryDisconnectFragment;
import io.mpos.payment.workflow.fragments.AccessoryExecuteFragment;
import io.mpos.payment.workflow.fragments.DeviceAbortFragment;
import io.mpos.payment.workflow.fragments.ErrorFragment;
import io.mpos.payment.workflow.fragments.FinalizeFragment;
import io.mpos.payment.workflow.fragments.GatewayAbortFragment;
import io.mpos.payment.workflow.fragments.IdentificationFragment;
import io.mpos.payment.workflow.fragments.OnlineAuthorizationFragment;
import io.mpos.payment.workflow.fragments.SignatureFragment;
import io.mpos.payment.workflow.fragments.WorkflowFragment;
import io.mpos.payment.workflow.listeners.AbortListener;
import io.mpos.payment.workflow.listeners.BooleanResultListener;
import io.mpos.payment.workflow.listeners.FragmentListener;
import io.mpos.payment.workflow.fallback.FallbackReason;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.EmvErrorType;
import io.mpos.shared.concurrent.ConcurrentHelper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.TransactionStateChangedBusEvent;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

import java.util.Locale;
import java.util.concurrent.Callable;

public abstract class PaymentWorkflow extends BaseWorkflow implements TransactionWorkflow {

    private static final String TAG = "PaymentWorkflow";

    protected static final long TRANSACTION_APPROVED_PROMPT_AWAIT_TIMEOUT = 2000;

    /**
     * A workflow starts in PREPAYMENT, the only state in which canBeAborted is true.
     */
    private PaymentWorkflowState mState = PaymentWorkflowState.PREPAYMENT;

    StateDetails mStateDetails = StateDetails.UNKNOWN;

    protected DefaultTransaction mTransaction;
    protected TransactionListener2 mTransactionListener;
    protected AbortListener mAbortListener;

    protected ProcessingOptionsContainer mProcessingOptionsContainer;

    protected WorkflowFragment mWorkflowFragment;

    /**
     * Both arguments are required. The processing options are read from the provider once, here.
     */
    public PaymentWorkflow(final DefaultProvider provider, final DefaultTransaction transaction) {
        super(provider);

        if (transaction == null) {
            throw new IllegalArgumentException("The transaction must not be null");
        }

        if (provider == null) {
            throw new IllegalArgumentException("The provider must not be null");
        }


        mTransaction = transaction;
        mProcessingOptionsContainer = provider.getResourceHandler().getProcessingOptionsContainer();
    }

    /**
     * The response goes to the accessory interaction and display modules first, then to the
     * current fragment if one is running.
     */
    @Override
    public void continueWithAction(TransactionAction transactionState, TransactionActionResponse response) {
        internalDistributeToModules(transactionState, response);

        if (mWorkflowFragment != null) {
            mWorkflowFragment.continueWithAction(transactionState, response);
        }
    }

    private void internalDistributeToModules(TransactionAction transactionState, TransactionActionResponse response) {

        final PaymentAccessory accessory = mTransaction.getAccessory();

        accessory.getInteractionModule().continueWithAction(transactionState, response);
        accessory.getDisplayModule().continueWithAction(transactionState, response);

    }

    /**
     * Identification runs only when required. A rejected identification voids with the card or
     * terminal declined code, and a fragment failure voids with the default code.
     */
    private void step5_identification() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        if (!CryptogramHelper.isIdentificationRequired(mTransaction)) {
            step6_finalize();
        } else {
            mWorkflowFragment = new IdentificationFragment(mTransaction, mProvider, this, new BooleanResultListener() {
                @Override
                public void success(boolean approved) {
                    if (approved) {
                        step6_finalize();
                    } else {
                        voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
                    }
                }
            }, new FragmentListener() {
                @Override
                public void failure(MposError error) {
                    voidTransaction();
                }
            });
            mWorkflowFragment.start();
        }
    }

    /**
     * Both fragment outcomes report the same ACCESSORY_ERROR failure. The ERROR status and
     * terminal error code are set first, so the fragment works on the errored transaction.
     */
    public void internalAbortTransactionAsResultOfAccessoryDisconnect() {
        Log.d(TAG, "aborting because of disconnect");
        mTransaction.setStatus(TransactionStatus.ERROR);
        mTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);

        mWorkflowFragment = new AccessoryDisconnectFragment(mTransaction, mProvider, new FragmentListener() {
            @Override
            public void failure(MposError error) {
                returnFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
            }

            @Override
            public void success() {
                returnFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
            }
        });

        mWorkflowFragment.start();
    }

    @Override
    public void abort(final AbortListener abortListener) {

        // The listener is stored first so that even the not-abortable failure below reaches it.
        mAbortListener = abortListener;

        // Only PREPAYMENT is abortable. In any later state the abort listener gets
        // TRANSACTION_NO_LONGER_ABORTABLE and nothing else changes.
        if (getState() != PaymentWorkflowState.PREPAYMENT) {
            returnAbortFailure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
            return;
        }

        if (getState() == PaymentWorkflowState.ABORT) {
            returnAbortFailure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
            return;
        }

        // Switching to ABORT before cancelling the fragment makes canBeAborted false and posts the
        // state change event. It also makes any later abortTransaction call return early.
        updateInternalWorkflowState(PaymentWorkflowState.ABORT);

        if (mWorkflowFragment != null) {
            mWorkflowFragment.cancel();
        }

        // The accessory modules are told to abort before the device and gateway abort chain
        // starts.
        mTransaction.getAccessory().modulesShouldAbort();

        internalAbortTransactionTriggeredByIntegrator();

    }

    /**
     * Unlike abort(), this runs in any state and does not tell the accessory modules to abort.
     */
    @Override
    public void abortAsResultOfAccessoryDisconnect() {
        updateInternalWorkflowState(PaymentWorkflowState.ABORT);

        if (mWorkflowFragment != null) {
            mWorkflowFragment.cancel();
        }

        internalAbortTransactionAsResultOfAccessoryDisconnect();
    }

    public void internalAbortTransactionTriggeredByIntegrator() {
        internalAbortTransactionTriggeredByIntegrator_onDevice();
    }

    /**
     * Status and code are set before the fragment starts, so the fragment sees the merchant abort.
     * On success the transaction listener gets TRANSACTION_ABORTED before the abort listener gets
     * success.
     */
    public void internalAbortTransactionTriggeredByIntegrator_atGateway() {
        Log.d(TAG, "aborting at gateway");
        mTransaction.setStatus(TransactionStatus.ABORTED);
        mTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);

        mWorkflowFragment = new GatewayAbortFragment(mTransaction, mProvider, new FragmentListener() {
            @Override
            public void failure(MposError error) {
                errorTransaction();
                returnAbortFailure(error);
            }

            @Override
            public void success() {
                returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ABORTED));
                returnAbortSuccess();
            }
        });

        mWorkflowFragment.start();
    }

    protected void internalAbortTransactionTriggeredByIntegrator_onDevice() {
        Log.d(TAG, "aborting on device");
        // The device abort result is ignored. Both outcomes go on to the gateway abort, so the
        // gateway step runs whether or not the device step worked.
        mWorkflowFragment = new DeviceAbortFragment(mTransaction, mProvider, new FragmentListener() {
            @Override
            public void failure(MposError error) {
                internalAbortTransactionTriggeredByIntegrator_atGateway();
            }

            @Override
            public void success() {
                internalAbortTransactionTriggeredByIntegrator_atGateway();
            }
        });
        mWorkflowFragment.start();
    }

    @Override
    public boolean canBeAborted() {
        return getState() == PaymentWorkflowState.PREPAYMENT;
    }

    @Override
    public void requestAction(TransactionAction transactionState, TransactionActionSupport support) {
        mTransactionListener.onTransactionActionRequired(mTransaction, transactionState, support);
    }

    public PaymentWorkflowState getState() {
        return mState;
    }

    /**
     * The return methods skip the callback when no listener has been set.
     */
    protected void returnSuccess() {
        if (mTransactionListener != null) {
            mTransactionListener.onTransactionApproved(this.mTransaction);
        }
    }

    protected void returnAlternativeCardPresented(PaymentDetails paymentDetails) {
        if (mTransactionListener != null) {
            mTransactionListener.onTransactionAlternativeCardPresented(paymentDetails);
        }
    }

    protected void returnFallback(FallbackReason fallbackReason) {
        if (mTransactionListener != null) {
            mTransactionListener.onTransactionFallback(mTransaction, fallbackReason);
        }
    }

    protected void returnStartOver() {
        if (mTransactionListener != null) {
            mTransactionListener.onTransactionStartOver(mTransaction);
        }
    }

    protected void returnFailure(final MposError error) {
        if (mTransactionListener != null) {
            mTransactionListener.onTransactionFailure(mTransaction, error);
        }
    }

    protected void returnAbortFailure(final MposError error) {
        if (mAbortListener != null) {
            mAbortListener.failure(error);
        }
    }

    protected void returnAbortSuccess() {
        mAbortListener.success();
    }

    protected void abortTransaction() {

        // Returning when already in ABORT keeps repeated triggers from starting a second abort
        // fragment.
        if (getState() == PaymentWorkflowState.ABORT) {
            return;
        }

        updateInternalWorkflowState(PaymentWorkflowState.ABORT);

        // An existing ABORTED code, such as the one set by the overload below, is kept. Only a
        // transaction not yet aborted gets ABORTED_SHOPPER_ABORTED.
        if (mTransaction.getStatus() != TransactionStatus.ABORTED) {
            mTransaction.setStatus(TransactionStatus.ABORTED);
            mTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
        }

        mWorkflowFragment = getFragmentFactory().createAbortFragment(mTransaction, mProvider, new FragmentListener() {
            @Override
            public void failure(MposError error) {
                errorTransaction();
            }

            @Override
            public void success() {
                returnFailure(mTransaction.getError());
            }
        });

        mWorkflowFragment.start();
    }

    /**
     * The state is checked before the status is written, so an abort already running keeps its
     * code.
     */
    protected void abortTransaction(final TransactionStatusDetailsCodes statusDetailsCode) {

        if (getState() == PaymentWorkflowState.ABORT) {
            return;
        }

        mTransaction.setStatus(TransactionStatus.ABORTED);
        mTransaction.getStatusDetails().setCode(statusDetailsCode);

        abortTransaction();
    }

    protected void errorTransaction() {

        // A specific ERROR code set by the overload below is kept. The terminal error code applies
        // only when the status is not yet ERROR.
        if (mTransaction.getStatus() != TransactionStatus.ERROR)
        {
            mTransaction.setStatus(TransactionStatus.ERROR);
            mTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
        }

        mWorkflowFragment = new ErrorFragment(mTransaction, mProvider, this,
                new FragmentListener() {
                    @Override public void failure(MposError error) {
                        // If the error fragment itself fails inconclusively, the status becomes
                        // INCONCLUSIVE and that error replaces the transaction error. Both
                        // outcomes end in returnFailure.
                        if (ErrorHelper.isInconclusiveError(error)) {
                            mTransaction.setStatus(TransactionStatus.INCONCLUSIVE);
                        }
                        mTransaction.setError(error);
                        returnFailure(mTransaction.getError());
                    }

                    @Override
                    public void success() {
                        returnFailure(mTransaction.getError());
                    }
                });

        mWorkflowFragment.start();
    }

    protected void errorTransaction(final TransactionStatusDetailsCodes statusDetailsCode) {
        mTransaction.setStatus(TransactionStatus.ERROR);
        mTransaction.getStatusDetails().setCode(statusDetailsCode);

        errorTransaction();
    }

    protected void voidTransaction() {

        // This follows the same rule as errorTransaction: an existing DECLINED code is kept, and
        // otherwise the card or terminal declined code is used.
        if (mTransaction.getStatus() != TransactionStatus.DECLINED) {
            mTransaction.setStatus(TransactionStatus.DECLINED);
            mTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }

        mWorkflowFragment = getFragmentFactory().createDeclineFragment(mTransaction, mProvider, this, new FragmentListener() {
            @Override
            public void decline() {
                returnFailure(mTransaction.getError());
            }

            @Override
            public void failure(MposError error) {
                // A failing decline fragment moves to the error path, using the server-specific
                // code or, for other error types, the current code.
                errorTransaction(getStatusDetailsCodeForServerError(error, mTransaction));
            }
        });

        mWorkflowFragment.start();
    }

    protected void voidTransaction(final TransactionStatusDetailsCodes statusDetailsCode) {
        mTransaction.setStatus(TransactionStatus.DECLINED);
        mTransaction.getStatusDetails().setCode(statusDetailsCode);

        voidTransaction();
    }

    @Override
    public void start(final TransactionListener2 transactionListener) {
        mTransactionListener = transactionListener;

        // internalStart runs off the calling thread. Any exception it throws is turned into a
        // transaction failure by the continuation below.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                internalStart();
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                // report a failed start; if reporting itself fails, rethrow on the main thread
                if (task.isCancelled() || task.isFaulted()) {
                    try {
                        returnFailure(new DefaultMposError(task.getError()));
                    } catch (Exception e) {
                        ConcurrentHelper.throwUncaughtExceptionOnMainThread(task.getError());
                    }
                }
                return null;
            }
        });
    }

    protected abstract void internalStart();

    /**
     * Maps server error types to status codes. SERVER_ERROR and SERVER_INVALID_RESPONSE share one
     * code. Any other type returns the transaction's current code, so errorTransaction(code) then
     * leaves the code as it was.
     */
    protected TransactionStatusDetailsCodes getStatusDetailsCodeForServerError(MposError error, Transaction transaction) {
        switch (error.getErrorType()) {
            case SERVER_UNAVAILABLE:
                return TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE;
            case SERVER_ERROR:
            case SERVER_INVALID_RESPONSE:
                return TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE;
            case SERVER_AUTHENTICATION_FAILED:
                return TransactionStatusDetailsCodes.ERROR_SERVER_AUTHENTICATION_FAILED;
            case SERVER_PINNING_WITH_REMOTE_FAILED:
                return TransactionStatusDetailsCodes.ERROR_SERVER_PINNING_FAILED;
            case SERVER_TIMEOUT:
                return TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT;
            case SERVER_OFFLINE_BATCH_MALFORMED:
                return TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW;
            default:
                return transaction.getStatusDetails().getCode();
        }
    }

    /**
     * Approved, declined and pending online results all continue on the accessory with online set
     * to true. Only unableToGoOnline continues with false.
     */
    protected void step3_1_execute() {
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
        mWorkflowFragment = new OnlineAuthorizationFragment(mTransaction, mProvider, this, new FragmentListener() {
            @Override
            public void failure(MposError error) {
                errorTransaction(getStatusDetailsCodeForServerError(error, mTransaction));
            }

            @Override
            public void approved() {
                step3_2_executeOnAccessory(true);
            }

            @Override
            public void decline() {
                step3_2_executeOnAccessory(true);
            }

            @Override
            public void pending() {
                step3_2_executeOnAccessory(true);
            }

            @Override
            public void unableToGoOnline(MposError unableToGoOnlineError) {
                step3_2_executeOnAccessory(false);
            }

            @Override
            public void replaced(DefaultTransaction formerTransaction, DefaultTransaction currentTransaction) {

            }
        });
        mWorkflowFragment.start();
    }

    protected void step3_2_executeOnAccessory(final boolean online) {
        // Records on the transaction whether the online step was reached before the accessory step
        // starts.
        mTransaction.setUnableToGoOnline(!online);
        mWorkflowFragment = new AccessoryExecuteFragment(mTransaction, online, mProvider, this, new FragmentListener() {
            @Override
            public void failure(MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }

            @Override
            public void success() {
            }
        });
        mWorkflowFragment.start();
    }

    protected void step4_signature() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        // Runs first so any server-forced CVM is already stored in the payment details when the
        // signature requirement is checked.
        applyServerBasedCvmRequirement();
        if (!CryptogramHelper.isSignatureRequired(mTransaction)) {
            step5_identification();
        } else {
            mWorkflowFragment = new SignatureFragment(mTransaction, mProvider, this, new BooleanResultListener() {
                @Override
                public void success(boolean approved) {
                    if (approved) {
                        Log.d(TAG, "signature verified, we continue now");
                        step5_identification();
                    } else {
                        Log.d(TAG, "signature was NOT verified, aborting now");
                        // The error is set before aborting so the abort success path reports it
                        // through returnFailure(mTransaction.getError()).
                        mTransaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant"));
                        abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                    }
                }
            }, new FragmentListener() {
                @Override
                public void failure(MposError error) {
                    voidTransaction();
                }
            });
            mWorkflowFragment.start();
        }

    }

    /**
     * An approval is the only path that reports success. A decline reports the transaction error,
     * and a failure goes to the error path with a server-derived code.
     */
    protected void step6_finalize() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        mWorkflowFragment = new FinalizeFragment(mTransaction, mProvider, this, new FragmentListener() {

            @Override
            public void decline() {
                returnFailure(mTransaction.getError());
            }

            @Override
            public void failure(MposError error) {
                errorTransaction(getStatusDetailsCodeForServerError(error, mTransaction));
            }

            @Override
            public void approved() {
                returnSuccess();
            }
        });
        mWorkflowFragment.start();
    }

    protected void handleEmvError(EmvErrorType errorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {

        final FallbackReason fallbackReason;

        // Only when fallback is allowed are the payment details marked as fallback with a specific
        // reason, and the listener is told magstripe fallback needs an indicator. Otherwise the
        // fallback flag is cleared, the reason becomes UNKNOWN and the card is reported as not
        // supported.
        if (fallbackStatus == AbstractCardProcessingModule.FallbackStatus.ALLOWED) {
            ((DefaultPaymentDetails)mTransaction.getPaymentDetails()).setFallback(true);
            final PaymentDetailsFallbackReason specificFallbackReason = fallbackReasonForEmvError(errorType);
            ((DefaultPaymentDetails)mTransaction.getPaymentDetails()).setFallbackReason(specificFallbackReason);
            fallbackReason = FallbackReason.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR;
        } else {
            ((DefaultPaymentDetails)mTransaction.getPaymentDetails()).setFallback(false);
            ((DefaultPaymentDetails)mTransaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.UNKNOWN);
            fallbackReason = FallbackReason.CARD_NOT_SUPPORTED;
        }

        returnFallback(fallbackReason);
    }

    /**
     * Every type except CARD_NOT_SUPPORTED, including unlisted ones, maps to CARD_ERROR.
     */
    protected PaymentDetailsFallbackReason fallbackReasonForEmvError(EmvErrorType emvErrorType) {
        switch (emvErrorType) {
            case UNKNOWN:
                return PaymentDetailsFallbackReason.CARD_ERROR;
            case INTERFACE_SWITCH_TO_ICC_REQUIRED:
                return PaymentDetailsFallbackReason.CARD_ERROR;
            case INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED:
                return PaymentDetailsFallbackReason.CARD_ERROR;
            case CARD_NOT_SUPPORTED:
                return PaymentDetailsFallbackReason.CARD_NO_MATCHING_APPLICATION;
            case CARD_NOT_RESPONDING:
                return PaymentDetailsFallbackReason.CARD_ERROR;
            case CARD_ICC_ERROR:
                return PaymentDetailsFallbackReason.CARD_ERROR;
            default:
                return PaymentDetailsFallbackReason.CARD_ERROR;
        }
    }

    public void updateInternalWorkflowState(PaymentWorkflowState state) {
        // Abortability is read before and after the state change so the bus event is posted only
        // when canBeAborted flips. For example, PREPAYMENT to IN_PAYMENT posts one event with
        // false, while IN_PAYMENT to POST_PAYMENT posts none.
        boolean oldCanBeAborted = canBeAborted();
        mState = state;
        if (oldCanBeAborted != canBeAborted()) {
            BusProvider.getInstance()
                    .post(new TransactionStateChangedBusEvent(mTransaction, mTransaction.getState(), canBeAborted()));
        }
    }

    protected void applyServerBasedCvmRequirement() {

        final ProcessingOptionsContainer processingOptionsContainer = ((DefaultProvider)mTransaction.getProvider()).getResourceHandler().getProcessingOptionsContainer();
        final DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) mTransaction.getPaymentDetails();

        if (!processingOptionsContainer.requiresDefaultCvm(paymentDetails.getScheme(), paymentDetails.getSource())) {

            final CvmType serverForceCvm =
                    processingOptionsContainer.getCvmRequirement(paymentDetails.getScheme(), paymentDetails.getSource()).getCvmType();

            Log.t(TAG, "Server forces " + serverForceCvm + " as CVM for scheme " + paymentDetails.getScheme() + " using source " + paymentDetails.getSource());

            // PIN is stored as PIN_ONLINE. DEFAULT, and any value without a case here, leaves the
            // stored verification unchanged.
            switch (serverForceCvm) {
                case SIGNATURE:
                    paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
                    break;
                case PIN:
                    paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);
                    break;
                case NONE:
                    paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
                    break;
                case DEFAULT:
                    Log.t(TAG, "cannot force CVM to " + serverForceCvm + ", using DEFAULT one for now");
                    break;
            }

        } else {
            Log.t(TAG, "Server requires DEFAULT CVM for scheme " + paymentDetails.getScheme() + " using source " + paymentDetails.getSource());
        }
    }

    /**
     * Returns an empty string when the accessory requires amount confirmation. Otherwise it
     * returns the amount with currency symbol, formatted for the provider locale.
     */
    protected String createAmountString() {
        String amountString = "";
        if (!mTransaction.getAccessory().amountConfirmationRequired()) {
            Locale locale = mProvider.getLocale();
            CurrencyWrapper currencyWrapper = new CurrencyWrapper(mTransaction.getCurrency(), locale);
            amountString = currencyWrapper.formatAmountWithSymbol(mTransaction.getAmount());
        }
        return amountString;
    }

}
