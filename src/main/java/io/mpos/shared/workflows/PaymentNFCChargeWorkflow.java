/*
 * Runs a contactless (NFC) card payment on the transaction's accessory. It shows a present-card
 * prompt, then starts an NFC transaction and reacts to the card processing listener's callbacks.
 * Approval, decline and online authorization results pass through cryptogram handling (TC, AAC or
 * ARQC). The online path goes through an online authorization fragment and then an accessory
 * execute fragment. Non-contactless cards and EMV interface errors end the workflow with an
 * alternative-card result or a fallback reason. The contactlessCardPresented flag is shared state:
 * once a contactless result arrives, alternative-card reports are ignored.
 */
package io.mpos.shared.workflows;

import bolts.Task;

import io.mpos.internal.workflows.fragments.AccessoryExecuteFragment;
import io.mpos.internal.workflows.fragments.OnlineAuthorizationFragment;
import io.mpos.internal.workflows.fragments.SignatureFragment;
import io.mpos.internal.workflows.listeners.BooleanResultListener;
import io.mpos.internal.workflows.listeners.FragmentListener;
import io.mpos.payment.workflow.core.PaymentWorkflow;
import io.mpos.payment.workflow.core.CryptogramHelper;
import io.mpos.internal.workflows.fallback.FallbackReason;
import io.mpos.internal.workflows.helpers.InterfaceSetHelper;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.shared.transactions.TransactionFlags;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each step of the payment starts the next one from inside a display, listener or fragment
 * callback, so the steps run as a callback chain rather than in sequence; mWorkflowFragment holds
 * whichever fragment is running.
 */
public class PaymentNFCChargeWorkflow extends PaymentWorkflow {

    private static final String TAG = "PaymentNFCChargeWorkflow";

    /**
     * Milliseconds step1_2 sleeps after the card-not-supported prompt before showing the
     * present-card prompt again.
     */
    private static final long CARD_NOT_SUPPORTED_TIMEOUT = 5000;
    /**
     * Milliseconds the emvError callback waits before handleEmvError runs.
     */
    private static final long FALLBACK_TIMEOUT = 1000;

    /**
     * Reset to false in internalStart and set to true by the approval, decline and
     * online-authorization handlers; step4_alternativeCardPresented returns early once it is true.
     */
    private boolean contactlessCardPresented;

    public PaymentNFCChargeWorkflow(final DefaultProvider provider, final DefaultTransaction transaction) {
        super(provider, transaction);
    }

    /**
     * Clears the fallback flag on the payment details, then turns the EMV error into a fallback
     * reason; the cast assumes the details are DefaultPaymentDetails. Example:
     * INTERFACE_SWITCH_TO_ICC_REQUIRED sets WAITING_FOR_CARD_ICC_ONLY and reaches returnFallback
     * at the end. When called from the emvError callback, this runs on a background thread one
     * second after the callback.
     */
    @Override
    protected void handleEmvError(final AbstractCardProcessingModule.EmvErrorType error, AbstractCardProcessingModule.FallbackStatus fallbackAllowed) {
        ((DefaultPaymentDetails) mTransaction.getPaymentDetails()).setFallback(false);

        FallbackReason fallbackReason;
        if (error == AbstractCardProcessingModule.EmvErrorType.INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED) {
            fallbackReason = FallbackReason.WAITING_FOR_CARD;
        } else if (error == AbstractCardProcessingModule.EmvErrorType.INTERFACE_SWITCH_TO_ICC_REQUIRED) {
            fallbackReason = FallbackReason.WAITING_FOR_CARD_ICC_ONLY;
        } else if (error == AbstractCardProcessingModule.EmvErrorType.CARD_NOT_SUPPORTED) {
            // Card-not-supported ends through returnStartOver with no fallback reason; the return
            // keeps the shared returnFallback call below from also running.
            returnStartOver();
            return;
        } else if (error == AbstractCardProcessingModule.EmvErrorType.INTERFACE_DISABLED) {
            // A disabled interface gives the same reason as the ICC/MSR switch, but returns
            // directly.
            returnFallback(FallbackReason.WAITING_FOR_CARD);
            return;
        } else {
            // Every other error type, including any not listed above, is reported as
            // CARD_NOT_SUPPORTED.
            fallbackReason = FallbackReason.CARD_NOT_SUPPORTED;
        }
        returnFallback(fallbackReason);
    }

    /**
     * Puts the transaction into AWAITING_EXECUTION and shows the NFC card-not-supported prompt.
     * Only after the display reports success does it go on to the timed wait; a display failure
     * ends the transaction with a terminal error.
     */
    private void step1_1_displayCardNotSupportedBeforeContinuing() {
        mTransaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);
        CryptogramHelper.displayPrompt(mTransaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(final Accessory accessory, final LocalizationPrompt attachedLocalization) {
                step1_2_waitUntilStartNewTransaction();
            }

            @Override
            public void onOperationFailure(final Accessory accessory, final MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }
        }, LocalizationPrompt.CARD_NOT_SUPPORTED_NFC);
    }

    /**
     * Sleeps CARD_NOT_SUPPORTED_TIMEOUT (5000 ms) on a bolts background thread, then restarts at
     * the present-card prompt from that same thread. If the sleep is interrupted, the exception
     * leaves the callable before step2_1 runs.
     */
    private void step1_2_waitUntilStartNewTransaction() {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws InterruptedException {
                Thread.sleep(CARD_NOT_SUPPORTED_TIMEOUT);
                step2_1_displayPresentCard();
                return null;
            }
        });
    }

    /**
     * Resetting the flag means each start accepts alternative-card reports again until a
     * contactless result arrives. Any pending idle-screen timeout on the display module is
     * cancelled before the present-card prompt is shown.
     */
    @Override
    protected void internalStart() {
        Log.i(TAG, "starting...");
        contactlessCardPresented = false;
        mTransaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        step2_1_displayPresentCard();
    }

    /**
     * Sets AWAITING_CARD and shows PRESENT_CARD with the amount string. The NFC transaction is
     * started only from the display's success callback, so the reader is started after the prompt;
     * a display failure is a terminal error.
     */
    private void step2_1_displayPresentCard() {
        mTransaction.propagateStateChange(TransactionState.AWAITING_CARD);
        CryptogramHelper.displayPrompt(mTransaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(final Accessory accessory, final LocalizationPrompt attachedLocalization) {
                step2_2_startTransaction();
            }

            @Override
            public void onOperationFailure(final Accessory accessory, final MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }
        }, LocalizationPrompt.PRESENT_CARD, createAmountString());
    }

    private void step2_2_startTransaction() {
        // The requested set is magstripe plus ICC, filtered against mProcessingOptionsContainer.
        // It is passed to the NFC start alongside this listener, whose alternativeCard callback
        // reports cards read on those interfaces.
        EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces = InterfaceSetHelper.filterActiveInterfaces(mProcessingOptionsContainer, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE, AbstractCardProcessingModule.ActiveInterface.ICC));
        // Each listener callback forwards to one handler in this class; the terminal-side outcomes
        // (approved, declined, online authorization) all come through here.
        mTransaction.getAccessory().getCardProcessingModule().startNFCTransaction( mTransaction, activeInterfaces, new CardProcessingStartTransactionListener() {
            @Override
            public void approved(PaymentAccessory source, DefaultTransaction transactionWithAfterMath) {
                inTerminalApproval();
            }

            @Override
            public void declined(PaymentAccessory source, DefaultTransaction transactionWithAfterMath) {
                inTerminalDecline();
            }

            @Override
            public void onlineAuthorization(final PaymentAccessory sourceAccessory, final DefaultTransaction transactionWithAfterMath) {
                inTerminalOnlineAuthorization();
            }

            @Override
            public void identified(final PaymentAccessory sourceAccessory, final DefaultTransaction transactionWithAfterMath) {
                // A card that is only identified, with no approval or decline, ends in a
                // CARD_NOT_SUPPORTED fallback.
                returnFallback(FallbackReason.CARD_NOT_SUPPORTED);
            }

            @Override
            public void appSelection(final PaymentAccessory sourceAccessory, final DefaultTransaction transactionWithAfterMath, final List<ApplicationInformation> availableApplications) {

            }

            @Override
            public void pinUpdate(final PaymentAccessory source, final DefaultTransaction transactionWithAfterMath, final PinInformation pinInformation, final String[] capabilities) {
                handleStartTransactionPinUpdate(source, transactionWithAfterMath, pinInformation);
            }

            @Override
            public void cancel(final PaymentAccessory sourceAccessory, final DefaultTransaction transactionWithAfterMath, final AbstractCardProcessingModule.CancelReason reason) {
                handleStartTransactionCancel(transactionWithAfterMath, reason);
            }

            @Override
            public void failure(final PaymentAccessory sourceAccessory, final DefaultTransaction transactionWithAfterMath, final MposError error) {
                handleStartTransactionFailure(transactionWithAfterMath);
            }

            @Override
            public void alternativeCard(final PaymentAccessory sourceAccessory, final DefaultTransaction transactionWithAfterMath, final AbstractCardProcessingModule.CardType cardType, final MagstripeInformation magstripeInformation) {
                step4_alternativeCardPresented(cardType, magstripeInformation);
            }

            @Override
            public boolean continueAfterIdentification(final PaymentAccessory sourceAccessory, final DefaultTransaction transactionWithAfterMath) {
                // The answer comes from the provider's processing options, keyed by the scheme and
                // source in the identified payment details; the provider is cast to
                // DefaultProvider.
                return ((DefaultProvider) transactionWithAfterMath.getProvider())
                        .getResourceHandler().getProcessingOptionsContainer()
                        .shouldContinueAfterIdentification(transactionWithAfterMath.getPaymentDetails()
                        .getScheme(), transactionWithAfterMath.getPaymentDetails().getSource());
            }

            @Override
            public void emvError(final PaymentAccessory sourceAccessory, final DefaultTransaction transactionWithAfterMath, final AbstractCardProcessingModule.EmvErrorType error, AbstractCardProcessingModule.FallbackStatus fallbackAllowed) {
                // handle the error after a short delay
                Task.callInBackground(new Callable<Void>() {
                    @Override
                    public Void call() throws InterruptedException {
                        Thread.sleep(FALLBACK_TIMEOUT);
                        handleEmvError(error, fallbackAllowed);
                        return null;
                    }
                });
            }
        });
    }

    /**
     * Records the AAC data from the ICC wrapper before ending with ERROR_TERMINAL_ERROR.
     */
    private void handleStartTransactionFailure(final DefaultTransaction transactionWithAfterMath) {
        CryptogramHelper.applyCryptogram(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transactionWithAfterMath.getPaymentDetails()).getDataAac(), transactionWithAfterMath);
        errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
    }

    /**
     * The state is set only when it is not already AWAITING_PIN, so repeated PIN updates leave it
     * as is; the PIN update is then shown on the accessory that reported it.
     */
    private void handleStartTransactionPinUpdate(final PaymentAccessory source, final DefaultTransaction transactionWithAfterMath, final PinInformation pinInformation) {
        if (!TransactionState.AWAITING_PIN.equals(transactionWithAfterMath.getState())) {
            transactionWithAfterMath.setState(TransactionState.AWAITING_PIN);
        }
        CryptogramHelper.displayPinUpdate(source, pinInformation);
    }

    /**
     * Applies the AAC, then picks the abort code: USER_CANCELED gives ABORTED_SHOPPER_ABORTED,
     * NFC_TIMED_OUT gives ABORTED_PRESENT_CARD_TIMED_OUT, and any other reason gives
     * ABORTED_SHOPPER_REMOVED_CARD. Because equals is called on the constants, a null reason also
     * falls to the last case.
     */
    private void handleStartTransactionCancel(final DefaultTransaction transactionWithAfterMath, final AbstractCardProcessingModule.CancelReason reason) {
        CryptogramHelper.applyCryptogram(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transactionWithAfterMath.getPaymentDetails()).getDataAac(), transactionWithAfterMath);
        final TransactionStatusDetailsCodes errorCode;
        if (AbstractCardProcessingModule.CancelReason.USER_CANCELED.equals(reason)) {
            errorCode = TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED;
        } else if (AbstractCardProcessingModule.CancelReason.NFC_TIMED_OUT.equals(reason)) {
            errorCode = TransactionStatusDetailsCodes.ABORTED_PRESENT_CARD_TIMED_OUT;
        } else {
            errorCode = TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD;
        }
        abortTransaction(errorCode);
    }

    /**
     * The approval type is ONLINE only after inTerminalOnlineAuthorization has set it. So an
     * approval after an online round trip takes the online branch, and an approval with no online
     * step takes the offline branch.
     */
    private void inTerminalApproval() {
        contactlessCardPresented = true;
        if (mTransaction.getFlags().getApprovalType() == TransactionFlags.ApprovalType.ONLINE) {
            inTerminalApproval_Online();
        } else {
            inTerminalApproval_Offline();
        }
    }

    /**
     * Chooses between the two post-payment paths by the transaction's execute route.
     */
    private void inTerminalApproval_Online() {
        Log.d(TAG, "Transaction approved online.");
        if (mTransaction.getExecuteRoute() == TransactionExecuteRoute.EXTERNAL) {
            inTerminalApproval_Online_ExecuteRouteExternal();
        } else {
            inTerminalApproval_Online_ExecuteRouteInternal();
        }
    }

    /**
     * An offline approval is not completed here: the TC data is recorded and the transaction ends
     * through errorTransaction with ERROR_APPROVED_OFFLINE.
     */
    private void inTerminalApproval_Offline() {
        Log.d(TAG, "Transaction falsely approved offline. Voiding transaction");
        CryptogramHelper.applyCryptogram(new PaymentDetailsIccWrapper(mTransaction.getPaymentDetails()).getDataTc(), mTransaction);
        errorTransaction(TransactionStatusDetailsCodes.ERROR_APPROVED_OFFLINE);
    }

    /**
     * Moves to POST_PAYMENT and applies the server-based CVM requirement before deciding whether a
     * signature is needed. If no signature is required, it goes straight to step6_finalize and
     * skips the approved display.
     */
    @Override
    protected void step4_signature() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        applyServerBasedCvmRequirement();

        if (CryptogramHelper.isSignatureRequired(mTransaction)) {
            // A verified signature leads to the approved display. A rejected one sets a
            // TRANSACTION_ABORTED error and aborts as merchant-aborted. A fragment failure voids
            // the transaction without a status code.
            mWorkflowFragment = new SignatureFragment(mTransaction, mProvider, this, new BooleanResultListener() {
                @Override
                public void success(final boolean result) {
                    if (result) {
                        Log.d(TAG, "signature verified, we continue now");
                        step5_displayApproved();
                    } else {
                        Log.d(TAG, "signature was NOT verified, aborting now");
                        mTransaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant"));
                        abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                    }
                }
            }, new FragmentListener() {
                @Override
                public void failure(final MposError error) {
                    voidTransaction();
                }
            });
            mWorkflowFragment.execute();
        } else {
            step6_finalize();
        }
    }

    /**
     * Setting the approval type to ONLINE is what later sends inTerminalApproval and
     * inTerminalDecline into their online branches. The payment details are prepared and the ARQC
     * data applied before the online authorization step starts.
     */
    private void inTerminalOnlineAuthorization() {
        Log.d(TAG, "going online");
        contactlessCardPresented = true;
        mTransaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.ONLINE);
        CryptogramHelper.prepareOnlineAuthorization(mTransaction.getPaymentDetails());
        CryptogramHelper.applyCryptogram(new PaymentDetailsIccWrapper((DefaultPaymentDetails) mTransaction.getPaymentDetails()).getDataArqc(), mTransaction);
        step3_1_execute();
    }

    /**
     * For the external route only PENDING counts as success: the TC is applied and the signature
     * step follows. Every other status applies the AAC and voids with
     * DECLINED_CARD_OR_TERMINAL_DECLINED.
     */
    private void inTerminalApproval_Online_ExecuteRouteExternal() {
        Log.d(TAG, "Executing post payment workflow with execute route external");

        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(mTransaction.getPaymentDetails());
        if (mTransaction.getStatus() == TransactionStatus.PENDING) {
            CryptogramHelper.applyCryptogram(paymentDetailsIccWrapper.getDataTc(), mTransaction);
            step4_signature();
        } else {
            CryptogramHelper.applyCryptogram(paymentDetailsIccWrapper.getDataAac(), mTransaction);
            voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }

    /**
     * ACCEPTED and APPROVED both apply the TC and go to the approved display without a signature
     * check. PENDING applies the TC and goes through the signature step. Any other status applies
     * the AAC and voids as declined.
     */
    private void inTerminalApproval_Online_ExecuteRouteInternal() {
        Log.d(TAG, "Executing post payment workflow");
        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(mTransaction.getPaymentDetails());

        switch (mTransaction.getStatus()) {
            case ACCEPTED:
                CryptogramHelper.applyCryptogram(paymentDetailsIccWrapper.getDataTc(), mTransaction);
                step4_approved();
                break;
            case APPROVED:
                CryptogramHelper.applyCryptogram(paymentDetailsIccWrapper.getDataTc(), mTransaction);
                step4_approved();
                break;
            case PENDING:
                CryptogramHelper.applyCryptogram(paymentDetailsIccWrapper.getDataTc(), mTransaction);
                step4_signature();
                break;
            default:
                CryptogramHelper.applyCryptogram(paymentDetailsIccWrapper.getDataAac(), mTransaction);
                voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }

    /**
     * An online decline on a replacement transaction clears unableToGoOnline and falls back to
     * wait for a card. Other online declines void the transaction, and offline declines go to the
     * scheme check. REPLACEMENT is set by the replaced callback in step3_1_execute.
     */
    private void inTerminalDecline() {
        Log.d(TAG, "Transaction declined");
        contactlessCardPresented = true;
        if (mTransaction.getFlags().getApprovalType() == TransactionFlags.ApprovalType.ONLINE) {
            if (mTransaction.getFlags().getTransactionGeneration() == TransactionFlags.TransactionGeneration.REPLACEMENT) {
                mTransaction.setUnableToGoOnline(false);
                inTerminalDecline_OnlineRestart();
            } else {
                inTerminalDecline_Online();
            }
        } else {
            inTerminalDecline_Offline();
        }
    }

    /**
     * the transaction got declined offline by the card or the terminal. We return that as a
     * regular decline unless we are facing a mastercard (then we return with a fallback
     * that waits for a card again).
     */
    private void inTerminalDecline_Offline() {
        // The scheme is null-checked first, so a card with no identified scheme takes the void
        // branch.
        if (null != mTransaction.getPaymentDetails().getScheme() && mTransaction.getPaymentDetails().getScheme().isMastercardFamily()) {
            mTransaction.setUnableToGoOnline(false);
            returnFallback(FallbackReason.WAITING_FOR_CARD);
        } else {
            CryptogramHelper.applyCryptogram(new PaymentDetailsIccWrapper((DefaultPaymentDetails) mTransaction.getPaymentDetails()).getDataAac(), mTransaction);
            voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }

    /**
     * Applies the AAC data and voids with DECLINED_CARD_OR_TERMINAL_DECLINED.
     */
    private void inTerminalDecline_Online() {
        CryptogramHelper.applyCryptogram(new PaymentDetailsIccWrapper((DefaultPaymentDetails) mTransaction.getPaymentDetails()).getDataAac(), mTransaction);
        voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
    }

    /**
     * No cryptogram is applied on this path; the workflow only returns a WAITING_FOR_CARD
     * fallback.
     */
    private void inTerminalDecline_OnlineRestart() {
        returnFallback(FallbackReason.WAITING_FOR_CARD);
    }

    /* show 'Approved' on display and wait for appropriate time */
    private void step5_displayApproved() {
        // Shows COMPLETED_WITH_STATUS with the status details code and whether the transaction
        // type is a refund. The timed wait starts only after the display succeeds; a display
        // failure ends with a terminal error.
        CryptogramHelper.displayPrompt(mTransaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(final Accessory accessory, final LocalizationPrompt attachedLocalization) {
                displayApprovedAwaitTimeout();
            }

            @Override
            public void onOperationFailure(final Accessory accessory, final MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, mTransaction.getStatusDetails().getCode(), mTransaction.getType().isRefund());
    }

    /**
     * On a background thread, a PENDING transaction goes straight to step6_finalize with no wait.
     * Any other status keeps the completed prompt for 2000 ms before returnSuccess.
     */
    private void displayApprovedAwaitTimeout() {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                if (mTransaction.getStatus() == TransactionStatus.PENDING) {
                    step6_finalize();
                } else {
                    Thread.sleep(2000L);
                    returnSuccess();
                }
                return null;
            }
        });
    }

    /**
     * Enters IN_PAYMENT and runs the online authorization fragment. Both unableToGoOnline and
     * failure end the transaction with a code derived from the server error. Approved, pending,
     * decline and replaced all lead to executing on the accessory with fromOnline set to true.
     */
    @Override
    protected void step3_1_execute() {
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
        mWorkflowFragment = new OnlineAuthorizationFragment(mTransaction, mProvider, this, new FragmentListener() {
            @Override
            public void unableToGoOnline(final MposError error) {
                errorTransaction(getStatusDetailsCodeForServerError(error, mTransaction));
            }

            @Override
            public void failure(final MposError error) {
                errorTransaction(getStatusDetailsCodeForServerError(error, mTransaction));
            }

            @Override
            public void replaced(final DefaultTransaction replacementTransaction, final DefaultTransaction originalTransaction) {
                Log.d(TAG, "got transaction replacement from backend,acting accordingly");
                Log.d(TAG, "old transaction:" + originalTransaction);
                mTransaction.getFlags().setTransactionGeneration(TransactionFlags.TransactionGeneration.REPLACEMENT);
                mTransaction.getAccessory().getCardProcessingModule().setNewTransaction(originalTransaction);
                step3_2_executeOnAccessory(originalTransaction, true);
            }

            @Override
            public void approved() {
                // Approved and pending call the one-argument variant, passing only fromOnline.
                step3_2_executeOnAccessory(true);
            }

            @Override
            public void decline() {
                // Passing null makes step3_2_executeOnAccessory use mTransaction.
                step3_2_executeOnAccessory(null, true);
            }

            @Override
            public void pending() {
                step3_2_executeOnAccessory(true);
            }
        });
        mWorkflowFragment.execute();
    }

    /**
     * A null transactionToExecute means mTransaction. fromOnline is passed through to the
     * fragment. Its success callback takes no action here, and only a failure ends the
     * transaction, with ERROR_TERMINAL_ERROR.
     */
    private void step3_2_executeOnAccessory(DefaultTransaction transactionToExecute, final boolean fromOnline) {
        if (transactionToExecute == null) {
            transactionToExecute = mTransaction;
        }

        mWorkflowFragment = new AccessoryExecuteFragment(transactionToExecute, fromOnline, mProvider, this, new FragmentListener() {
            @Override
            public void failure(final MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }

            @Override
            public void success() {
            }
        });
        mWorkflowFragment.execute();
    }

    /**
     * Moves to POST_PAYMENT and AWAITING_COMPLETION and shows the approved prompt; this path has
     * no signature check.
     */
    private void step4_approved() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        mTransaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        step5_displayApproved();
    }

    /**
     * Magstripe and EMV cards build fresh payment details, while ICC changes the current
     * transaction's details into a fallback. UNKNOWN is only logged and the workflow is not
     * advanced.
     */
    private void step4_alternativeCardPresented(final AbstractCardProcessingModule.CardType cardType, final MagstripeInformation cardInfo) {
        // Once a contactless card was presented, further calls on this listener are ignored.
        if (contactlessCardPresented) {
            return;
        }

        switch (cardType) {
            case MAGSTRIPE:
                step4_alternativeCard_returnWithMagstripe(cardInfo);
                break;
            case ICC:
                step4_alternativeCard_returnWithICC();
                break;
            case EMV:
                step4_alternativeCard_returnWithEMV();
                break;
            case UNKNOWN:
                Log.e(TAG, "UNKNOWN cardType presented");
                break;
        }
    }

    /**
     * Builds new payment details rather than changing the transaction's own. The scheme is looked
     * up from the masked account number, and its name is stored through the magstripe wrapper
     * before the details are returned.
     */
    private void step4_alternativeCard_returnWithMagstripe(final MagstripeInformation cardInfo) {
        final DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
        PaymentDetailsMagstripeWrapper paymentDetailsMagstripeWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
        paymentDetailsMagstripeWrapper.setMagstripeInformation(cardInfo);
        PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(cardInfo.getMaskedAccountNumber(), true);
        paymentDetailsMagstripeWrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(scheme));
        paymentDetails.setScheme(scheme);
        returnAlternativeCardPresented(paymentDetails);
    }

    /**
     * The returned details carry only the ICC source; no scheme or card data is set.
     */
    private void step4_alternativeCard_returnWithEMV() {
        final DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setSource(PaymentDetailsSource.ICC);
        returnAlternativeCardPresented(paymentDetails);
    }

    /**
     * Unlike the other two cases, this changes the transaction's own details. It sets ICC source,
     * fallback true and CARD_ERROR reason, then returns a fallback that allows magstripe with an
     * indicator. handleEmvError, by contrast, clears the fallback flag.
     */
    private void step4_alternativeCard_returnWithICC() {
        ((DefaultPaymentDetails) mTransaction.getPaymentDetails()).setSource(PaymentDetailsSource.ICC);
        ((DefaultPaymentDetails) mTransaction.getPaymentDetails()).setFallback(true);
        ((DefaultPaymentDetails) mTransaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.CARD_ERROR);
        returnFallback(FallbackReason.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR);
    }
}
