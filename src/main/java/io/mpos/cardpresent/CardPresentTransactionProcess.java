/*
 * Runs one card-present payment from start to finish. start() connects to the accessory, runs the
 * configured preparation steps, then either looks up an existing transaction by session identifier
 * or registers a new one, updates the accessory, and starts the transaction on it. Each phase
 * finishes asynchronously in a provider or accessory-module callback, which starts the next phase.
 * Transaction states are mapped into the shared ProcessStateHolder, which reports progress to the
 * TransactionProcessListener. Finishing paths go through disconnectAccessory and completeProcess,
 * or straight to completeProcess on some connect outcomes, while an abort request is a flag that
 * each phase checks before it proceeds.
 */
package io.mpos.cardpresent;

import android.graphics.Bitmap;

import io.mpos.process.tracking.ProcessStateHolder;
import io.mpos.internal.cardpresent.steps.ProcessStepsCallback;
import io.mpos.internal.cardpresent.steps.PreparationSteps;
import io.mpos.internal.cardpresent.steps.ProcessStepsContext;
import io.mpos.internal.cardpresent.steps.ProcessStepRunner;
import io.mpos.internal.util.BitmapConverter;
import io.mpos.internal.util.DisplayTextJoiner;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.displayupdate.DefaultDisplayUpdateSupportFactory;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.ProviderWithServerSubsystem;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.shared.transactions.actionsupport.DefaultTransactionActionSupportFactory;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryUpdateListener;
import io.mpos.transactionprovider.BaseTransactionProcessListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.ApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.parameters.DefaultTransactionParameters;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * The instance registers itself as the transaction, registration, lookup, accessory and provider
 * listener, so all provider callbacks land here. Abort and lookup callbacks are matched against
 * the current transaction or session identifier before acting; the other callbacks act without
 * such a check.
 */
public class CardPresentTransactionProcess implements AccessoryComponentListener, ProviderComponentListener, TransactionListener, TransactionLookupWithSessionIdentifierListener, TransactionRegisterListener, StartableTransactionProcess {

    private static final String TAG = "CardPresentTransactionProcess";

    /**
     * A measurement is begun in start() and ended in completeProcess() under the same category,
     * then persisted for the transaction-provider trigger source.
     */
    protected Profiler profiler = Profiler.getInstance();

    private DefaultAccessoryModule accessoryModule;
    private ProcessTracker processTracker;
    protected TransactionProcessListener listener;
    protected EventDispatcher eventDispatcher;
    /**
     * Kept only so requestAbort can cancel the connect attempt while the process is still
     * connecting.
     */
    private AccessoryProcess connectProcess;
    /**
     * Kept only so requestAbort can cancel an accessory update that is in progress.
     */
    private AccessoryProcess updateProcess;

    /**
     * Created in runPreparationSteps; requestAbort aborts it while the reported state is
     * PREPARING.
     */
    private ProcessStepRunner processSteps;
    /**
     * Passed to every prompt update; first derived from the transaction parameters, then
     * overwritten from the type of a transaction found by session lookup.
     */
    private boolean refund = false;
    /**
     * Recomputed by updateAbortable on every transaction state change; it starts true so an abort
     * is accepted before any transaction state has arrived.
     */
    private boolean abortable = true;
    /**
     * Set once by requestAbort and never cleared; runPreparationSteps,
     * registerOrLookupTransaction, onTransactionRegisterSuccess and updateAccessory check it first
     * and divert to abortProcess(true) instead of continuing.
     */
    private boolean abortRequested = false;

    /**
     * Makes abortProcess run at most once, however many paths reach it.
     */
    private boolean aborted = false;


    protected ProviderWithServerSubsystem provider;
    protected String sessionIdentifier;
    protected ProcessStateHolder processDetails;
    protected TransactionParameters transactionParameters;
    protected AccessoryParameters accessoryParameters;
    protected TransactionProcessParameters processParameters;

    protected Accessory accessory;
    protected Transaction transaction;
    /**
     * Set just before the asynchronous disconnect starts and not reset afterwards, so any later
     * terminal callback returns early instead of starting a second disconnect.
     */
    private boolean disconnecting = false;





    /**
     * Delegates all setup to initialize; the process does nothing until start() is called.
     */
    public CardPresentTransactionProcess(ProviderWithServerSubsystem provider, DefaultAccessoryModule accessoryModule,
                                         ProcessTracker processTracker, TransactionParameters transactionParameters,
                                         AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener,
                                         String sessionIdentifier) {

        initialize(provider, accessoryModule, processTracker, transactionParameters, accessoryParameters, processParameters, listener, sessionIdentifier);
    }

    private void initialize(ProviderWithServerSubsystem provider, DefaultAccessoryModule accessoryModule, ProcessTracker processTracker,
                            TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener,
                            String sessionIdentifier) {
        this.accessoryModule = accessoryModule;
        this.processTracker = processTracker;
        this.listener = listener;
        this.sessionIdentifier = sessionIdentifier;
        // A null argument is replaced by default built parameters, so the later
        // processParameters.getSteps() call always has an object to work on.
        if (processParameters != null) {
            this.processParameters = processParameters;
        } else {
            this.processParameters = new TransactionProcessParameters.Builder().build();
        }

        this.provider = provider;
        // Thrown after the accessory module, tracker, listener and session identifier are stored,
        // but before any listener is registered with a provider.
        if (this.provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }
        // The cast requires the provider to be a DefaultProvider, otherwise a ClassCastException
        // is thrown; the dispatcher obtained here delivers every listener callback of this
        // process.
        eventDispatcher = ((DefaultProvider) this.provider).getPlatformToolkit().getEventDispatcher();

        // The parameters are wrapped in a new DefaultTransactionParameters; when null, the field
        // stays null, and the registration branch of registerOrLookupTransaction reads its type,
        // so null parameters depend on a session identifier being supplied.
        if (transactionParameters != null) {
            this.transactionParameters = new DefaultTransactionParameters(transactionParameters);
        }

        if (accessoryParameters != null) {
            this.accessoryParameters = accessoryParameters;
        }

        // Listeners are registered at construction rather than in start(), so provider events
        // reach this instance from here until resetState removes them.
        addListeners();

        // For example, parameters of type REFUND give true, any other type gives false, and null
        // parameters also give false.
        refund = this.transactionParameters != null && this.transactionParameters.getType() == TransactionType.REFUND;
        // Created only after refund is known, because the INITIALIZED prompt set next depends on
        // it.
        processDetails = new ProcessStateHolder(TAG, this, eventDispatcher, listener);
        processDetails.updateStateDetailsWithPrompt(TransactionProcessDetailsStateDetails.INITIALIZED, refund);
    }



    @Override
    public boolean canBeAborted() {
        // True only while no abort has been requested and the last transaction state reported
        // through updateAbortable allows aborting.
        return !abortRequested && abortable;
    }

    @Override
    public void continueCreditDebitSelectionWithCredit() {
        // Each continue method builds its response from the provider's factory and resumes the
        // current transaction field with the matching action. They are meant for use after
        // onTransactionActionRequired has reported that action.
        TransactionActionResponse response = provider.getTransactionActionResponseFactory()
                .createResponseForCreditDebitSelectionWithCredit();
        provider.continueTransaction(transaction, TransactionAction.CREDIT_DEBIT_SELECTION,
                response);
    }

    @Override
    public void continueCreditDebitSelectionWithDebit() {
        TransactionActionResponse response = provider.getTransactionActionResponseFactory()
                .createResponseForCreditDebitSelectionWithDebit();
        provider.continueTransaction(transaction, TransactionAction.CREDIT_DEBIT_SELECTION,
                response);
    }

    @Override
    public void continueWithCustomerIdentityVerified(boolean verified) {
        // requestAbort calls this with false while identification is awaited, which declines
        // verification instead of aborting directly.
        TransactionActionResponse response = provider.getTransactionActionResponseFactory()
                .createResponseForIdentificationAction(verified);
        provider.continueTransaction(transaction, TransactionAction.CUSTOMER_IDENTIFICATION,
                response);
    }

    @Override
    public void continueWithCustomerSignature(Bitmap signature, boolean signatureValid) {
        // The Bitmap is converted to bytes and handled by the byte-array overload, so both
        // overloads send the same signature response.
        continueWithCustomerSignature(BitmapConverter.toBytes(signature), signatureValid);
    }

    @Override
    public void continueWithCustomerSignature(byte[] signature, boolean signatureValid) {
        // requestAbort passes a null signature and false here to refuse the signature while one is
        // awaited.
        TransactionActionResponse response = provider.getTransactionActionResponseFactory()
                .createResponseForSignatureAction(signature, signatureValid);
        provider.continueTransaction(transaction, TransactionAction.CUSTOMER_SIGNATURE, response);
    }

    @Override
    public void continueWithCustomerSignatureOnReceipt() {
        TransactionActionResponse response = provider.getTransactionActionResponseFactory()
                .createResponseForSignatureOnReceiptAction();
        // Answers the signature action with the signature-on-receipt response instead of captured
        // signature bytes.
        provider.continueTransaction(transaction, TransactionAction.CUSTOMER_SIGNATURE, response);
    }

    @Override
    public void continueWithSelectedApplication(ApplicationInformation applicationInformation) {
        // The chosen application is one of those handed to the listener in
        // onTransactionActionRequired through the application-selection support object.
        TransactionActionResponse response = provider.getTransactionActionResponseFactory()
                .createResponseForApplicationSelection(applicationInformation);
        provider.continueTransaction(transaction, TransactionAction.APPLICATION_SELECTION, response);
    }

    /**
     * A null reason uses the provider's reason-less overload; requestAbort and a cancelled update
     * pass null, and a failed update passes ACCESSORY_ERROR or ACCESSORY_NOT_WHITELISTED.
     */
    private void abortTransaction(AbortReason reason) {
        if (reason == null) {
            provider.abortTransaction(transaction);
        } else {
            provider.abortTransaction(transaction, reason);
        }
    }

    private void updateAbortable(TransactionState state) {
        // States waiting on a merchant or customer decision, idle, or waiting for a card allow
        // abort. Card reading, PIN entry, amount confirmation, execution, completion, card
        // removal, unknown and ended do not, and requestAbort then returns false.
        switch (state) {
            case AWAITING_SIGNATURE:
            case AWAITING_IDENTIFICATION:
            case AWAITING_CREDIT_DEBIT_SELECTION:
            case AWAITING_APPLICATION_SELECTION:
            case IDLE:
            case AWAITING_CARD:
                abortable = true;
                break;
            case UNKNOWN:
            case AWAITING_CARD_REMOVAL:
            case AWAITING_CARD_IDENTIFICATION:
            case AWAITING_AMOUNT_CONFIRMATION:
            case AWAITING_PIN:
            case AWAITING_EXECUTION:
            case AWAITING_COMPLETION:
            case ENDED:
                abortable = false;
                break;
        }
    }

    /**
     * Final step of every run. Only when no error was recorded does it attach an information
     * string: for a DECLINED result it is built from the transaction's status details code,
     * otherwise null. It then ends and persists profiling, completes the holder and resets state.
     */
    protected void completeProcess() {
        if (!processDetails.hasError()) {
            String info = null;
            // DECLINED is set by onTransactionStateChange for an ENDED transaction, so the
            // transaction field is set when this branch reads its status details.
            if (processDetails.getDetails().getState() == TransactionProcessDetailsState.DECLINED) {
                DTOConversionHelper helper = new DTOConversionHelper();
                info = helper.createTransactionStatusDetailsCodeString(transaction.getStatusDetails().getCode());
            }
            processDetails.updateInformation(info, refund);
        }

        if (transaction != null) {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "completed transaction with result " + transaction.getStatus());
        } else {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "completed without transaction");
        }

        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);

        // The holder is completed before resetState, so listener notification happens before the
        // listeners are removed and the card-process flag is cleared.
        processDetails.complete();
        resetState();
    }

    @Override
    public Accessory getAccessory() {
        return accessory;
    }

    @Override
    public TransactionProcessDetails getDetails() {
        return processDetails.getDetails();
    }

    @Override
    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Listener callbacks are posted through the platform event dispatcher instead of being called
     * directly on the provider callback thread.
     */
    private void dispatchEvent(Runnable runnable) {
        eventDispatcher.fire(runnable);
    }

    /**
     * Marks the process ABORTED once. With true, completion runs through disconnectAccessory,
     * which completes after the disconnect or at once under keep-alive. With false, it completes
     * directly; a cancelled connect uses false.
     */
    private void abortProcess(boolean disconnectAccessoryIfConnected) {
        if (aborted) {
            return;
        }
        aborted = true;
        processDetails.updateState(TransactionProcessDetailsState.ABORTED, TransactionProcessDetailsStateDetails.ABORTED);

        if (disconnectAccessoryIfConnected) {
            disconnectAccessory();
        } else {
            completeProcess();
        }
    }

    private void runPreparationSteps() {
        // An abort requested while connecting ends here, before any steps start.
        if (abortRequested) {
            abortProcess(true);
            return;
        }

        // Steps come from processParameters.getSteps(). The context gives them the session
        // identifier, transaction parameters and connected accessory, and lets them push prompts.
        // Success continues to register or lookup; failure records the error and disconnects.
        processSteps = new ProcessStepRunner(new PreparationSteps(), new ProcessStepsCallback() {
            @Override
            public void onStepsCompleted() {
                registerOrLookupTransaction();
            }

            @Override
            public void onStepsFailed(MposError error) {
                // The third argument is false here; only onTransactionFailure with an INCONCLUSIVE
                // transaction passes true.
                processDetails.fail(error, refund, false);
                disconnectAccessory();
            }
        }, new ProcessStepsContext() {
            @Override
            public String getSessionIdentifier() {
                return sessionIdentifier;
            }

            @Override
            public void updateStateDetails(TransactionProcessDetailsStateDetails details) {
                processDetails.updateStateDetailsWithPrompt(details, refund);
            }

            @Override
            public TransactionParameters getTransactionParameters() {
                return transactionParameters;
            }

            @Override
            public Accessory getAccessory() {
                return accessory;
            }
        });

        processSteps.start(processParameters.getSteps());
    }

    private void registerOrLookupTransaction() {
        // Checked again because the preparation steps may have run while an abort was requested.
        if (abortRequested) {
            abortProcess(true);
            return;
        }

        // A session identifier selects a lookup of an existing transaction; otherwise a new one is
        // registered. The answer arrives in the matching lookup or register callbacks, which
        // filter or act as described there.
        if (sessionIdentifier != null) {
            processDetails.updateStateDetailsWithPrompt(TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_QUERYING, refund);
            provider.lookupTransactionWithSessionIdentifier(sessionIdentifier);
        } else {
            boolean refund = transactionParameters.getType() == TransactionType.REFUND;
            processDetails.updateStateDetailsWithPrompt(TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_REGISTERING, CardPresentTransactionProcess.this.refund);
            // The result arrives in onTransactionRegisterSuccess or onTransactionRegisterFailure.
            provider.registerTransaction(transactionParameters);
        }
    }

    private void connectToAccessory() {
        // The returned process is stored so requestAbort can cancel the connect while it runs.
        connectProcess = accessoryModule.connectToAccessory(accessoryParameters, new AccessoryConnectListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory,
                                        AccessoryProcessDetails details) {

                // Only the retrying state is forwarded, as a waiting-for-reader state with the
                // module's information text; every other connect state leaves the reported state
                // unchanged.
                switch (details.getStateDetails()) {
                    case CONNECTING_TO_ACCESSORY_RETRYING:
                        processDetails.updateStateDetailsWithInfo(
                                TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_WAITING_FOR_READER,
                                details.getInformation());
                        break;
                    case INITIALIZED:
                    case CONNECTING_TO_ACCESSORY:
                    case CHECKING_FOR_UPDATE:
                    case UPDATING_ACCESSORY:
                    case PROVISIONING_ACCESSORY:
                    case DISCONNECTING_FROM_ACCESSORY:
                    case COMPLETED:
                    case FAILED:
                    case ABORTED:
                        break;
                }
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory connectedAccessory,
                                    AccessoryProcessDetails details) {
                // ABORTED completes without a disconnect. FAILED with an error records it and
                // completes, also without a disconnect. Every other outcome, including FAILED
                // without an error, is treated as connected and moves on to the preparation steps.
                if (details.getState() == AccessoryProcessDetailsState.ABORTED) {
                    Log.d(TAG, "accessory connect cancelled");
                    abortProcess(false);
                } else if (details.getState() == AccessoryProcessDetailsState.FAILED && details.getError() != null) {
                    MposError error = details.getError();
                    Log.i(TAG, "acc connect failure=" + details.getError());
                    processDetails.fail(error, refund, false);
                    completeProcess();
                } else {
                    Log.i(TAG, "acc connect");
                    // The connected accessory is stored for the preparation steps, the update, the
                    // transaction start and the later disconnect.
                    accessory = connectedAccessory;
                    runPreparationSteps();
                }
            }
        });
    }

    private void processTransaction() {
        processDetails.updateStateDetailsWithPrompt(TransactionProcessDetailsStateDetails.PROCESSING, refund);
        // From here on, progress comes back through onTransactionStateChange, onDisplayUpdate,
        // action-required and the approved, declined, failure or abort callbacks.
        provider.startTransaction(transaction, accessory);
    }

    private void disconnectAccessory() {
        // Terminal callbacks can arrive while a disconnect is running; returning here keeps
        // completeProcess from running twice on this path.
        if (disconnecting) {
            Log.d(TAG, "Disconnect is ongoing");
            return;
        }

        // With keep-alive set and the accessory not reported CONNECTED_BUT_UNAVAILABLE, the
        // connection is left open and the process completes at once; an unavailable accessory is
        // disconnected even with keep-alive.
        if (accessoryParameters.isKeepAlive() && accessory.getConnectionState() != AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE) {
            Log.i(TAG, "accessory params indicate keep alive");
            completeProcess();
            return;
        }

        disconnecting = true;
        // The disconnect result is only logged; completeProcess runs whether or not the disconnect
        // reported an error.
        accessoryModule.disconnectFromAccessory(accessory, new AccessoryDisconnectListener2() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {}

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                if (details.getError() != null) {
                    Log.i(TAG, "accessory disconnect failure: "+details.getError());
                } else {
                    Log.i(TAG, "accessory disconnect success");
                }
                completeProcess();
            }
        });
    }

    private void updateAccessory() {
        // Checked before updating, since registration or lookup may have finished after an abort
        // request.
        if (abortRequested) {
            abortProcess(true);
            return;
        }
        updateProcess = accessoryModule.updateAccessory(accessory, new AccessoryUpdateListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                // Only the updating state is forwarded, as the CONNECTING_TO_ACCESSORY_UPDATING
                // prompt; every other update state is ignored here.
                switch (details.getStateDetails()) {
                    case UPDATING_ACCESSORY:
                        processDetails.updateStateDetailsWithPrompt(
                                TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_UPDATING, refund);
                        break;
                    case INITIALIZED:
                    case CONNECTING_TO_ACCESSORY:
                    case CHECKING_FOR_UPDATE:
                    case PROVISIONING_ACCESSORY:
                    case COMPLETED:
                    case FAILED:
                    case ABORTED:
                    case CONNECTING_TO_ACCESSORY_RETRYING:
                        break;
                }
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                // A cancelled update aborts the transaction without a reason. A failed update
                // records the error and aborts with ACCESSORY_NOT_WHITELISTED for that error type
                // or ACCESSORY_ERROR otherwise. Either way the process ends through the abort
                // callbacks, which disconnect. Any other outcome starts the transaction.
                if (details.getState() == AccessoryProcessDetailsState.ABORTED) {
                    Log.d(TAG, "accessory update cancelled");
                    abortTransaction(null);
                } else if (details.getState() == AccessoryProcessDetailsState.FAILED && details.getError() != null) {
                    Log.d(TAG, "accessory update failed");
                    MposError error = details.getError();
                    processDetails.fail(error, refund, false);

                    AbortReason abortReason = AbortReason.ACCESSORY_ERROR;
                    if (details.getError().getErrorType() == ErrorType.ACCESSORY_NOT_WHITELISTED) {
                        abortReason = AbortReason.ACCESSORY_NOT_WHITELISTED;
                    }
                    abortTransaction(abortReason);
                } else {
                    Log.d(TAG, "accessory update success");
                    processTransaction();
                }
            }
        });
    }

    private void resetState() {
        // Clears the accessory, detaches from the provider and clears the card-process flag set by
        // start(), so another process can begin.
        accessory = null;
        removeListeners();
        processTracker.setCardProcessOngoing(false);
    }

    protected void connectAccessoryIfNeeded() {
        // connectToAccessory runs either way; this check only decides whether the
        // CONNECTING_TO_ACCESSORY prompt is shown first.
        if (!accessoryModule.isConnected(accessoryParameters)) {
            processDetails.updateStateDetailsWithPrompt(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY, refund);
        }
        connectToAccessory();
    }

    //region Listeners
    protected void addListeners() {
        // All five registrations here must match the removals in removeListeners, or a finished
        // process would keep receiving provider callbacks.
        provider.addTransactionListener(this);
        provider.addTransactionRegisterListener(this);
        provider.addAccessoryComponentListener(this);
        provider.addProviderComponentListener(this);
        provider.addTransactionLookupWithSessionIdentifierListener(this);
    }

    protected void removeListeners() {
        // Called from resetState at the end of every run.
        provider.removeTransactionListener(this);
        provider.removeTransactionRegisterListener(this);
        provider.removeAccessoryComponentListener(this);
        provider.removeProviderComponentListener(this);
        provider.removeTransactionLookupWithSessionIdentifierListener(this);
    }
    //endregion

    //region Events
    @Override
    public void onAccessoryBatteryEvent(Accessory accessory, AccessoryBatteryState batteryState, int batteryLevelInPercent) {

    }

    /**
     * Card, key, state and battery events from the accessory are accepted but ignored; progress
     * comes from transaction callbacks and display updates.
     */
    @Override
    public void onAccessoryCardEvent(Accessory accessory, AccessoryCardEvent event) {

    }

    @Override
    public void onAccessoryKeyEvent(Accessory accessory, AccessoryKeyEvent event) {

    }

    @Override
    public void onAccessoryStateChange(Accessory accessory, AccessoryState state) {

    }

    @Override
    public void onDisplayUpdate(String[] displayText, DisplayUpdateType updateType, DisplayUpdateSupport supportObject) {
        // Starts from the current state details, so a plain text update keeps the state and only
        // replaces the information text.
        final TransactionProcessDetailsStateDetails stateDetails = processDetails.getDetails().getStateDetails();

        TransactionProcessDetailsStateDetails newState = stateDetails;

        // PIN updates switch to the waiting-for-PIN state and replace the reader text with PIN
        // entry text built from the support object's PIN information, the value 40 and the shared
        // provider locale.
        if (updateType == DisplayUpdateType.PIN) {
            newState = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PIN;
            displayText = DefaultPinInformation.constructPINEntryText(new DefaultDisplayUpdateSupportFactory().createPINDisplayUpdateSupport(supportObject).getPinInformation(), 40, AbstractProvider.sLocale);
        }

        // Updates after the transaction has ENDED are dropped so late reader text cannot overwrite
        // the final result.
        if (transaction != null && transaction.getState() == TransactionState.ENDED) {
            return;
        }

        // Display text does not keep the action-required state; for example, while
        // PROCESSING_ACTION_REQUIRED a text update reports PROCESSING with the joined text.
        if (newState == TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED) {
            newState = TransactionProcessDetailsStateDetails.PROCESSING;
        }

        processDetails.updateStateDetailsWithInfo(newState, DisplayTextJoiner.join(displayText));
    }

    @Override
    public void onTransactionAbortFailure(Transaction transaction, MposError error) {
        // Only an abort of the current transaction is handled; a failed abort still ends the
        // process through a disconnect.
        if (this.transaction != null && this.transaction.equals(transaction)) {
            Log.i(TAG, "tx abort failure");
            disconnectAccessory();
        }
    }

    @Override
    public void onTransactionAbortSuccess(Transaction transaction) {
        // The field is replaced with the instance from the callback, which is equal to the current
        // one, before disconnecting.
        if (this.transaction != null && this.transaction.equals(transaction)) {
            Log.i(TAG, "tx abort success");
            this.transaction = transaction;
            disconnectAccessory();
        }
    }

    @Override
    public void onTransactionAborted(Transaction transaction) {
        // Unlike the abort success and failure callbacks, this one disconnects without matching
        // the transaction.
        Log.d(TAG, "transaction aborted");
        disconnectAccessory();
    }

    @Override
    public void onTransactionActionRequired(final Transaction transaction, final TransactionAction action, final TransactionActionSupport support) {
        Log.i(TAG, "tx action required");
        // The reported state is updated immediately, while the listener callback is posted to the
        // dispatcher and reads the listener field when it runs.
        processDetails.updateStateWithPrompt(TransactionProcessDetailsState.PROCESSING, TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED, refund);
        dispatchEvent(new Runnable() {
            @Override
            public void run() {
                if (TransactionAction.CUSTOMER_SIGNATURE.equals(action)) {
                    listener.onCustomerSignatureRequired(CardPresentTransactionProcess.this, transaction);
                } else if (TransactionAction.CUSTOMER_IDENTIFICATION.equals(action)) {
                    listener.onCustomerVerificationRequired(CardPresentTransactionProcess.this, transaction);
                } else if (TransactionAction.APPLICATION_SELECTION.equals(action)) {
                    // The factory turns the generic support object into the application-selection
                    // support that exposes the selectable applications passed to the listener.
                    ApplicationSelectionTransactionActionSupport actionSupport = new DefaultTransactionActionSupportFactory()
                            .createApplications(action, support);
                    listener.onApplicationSelectionRequired(CardPresentTransactionProcess.this, transaction,
                            actionSupport.getApplications());
                } else if (TransactionAction.CREDIT_DEBIT_SELECTION.equals(action)) {
                    // only BaseTransactionProcessListener receives credit/debit selection events
                    if (listener instanceof BaseTransactionProcessListener) {
                        ((BaseTransactionProcessListener) listener)
                                .onCreditDebitSelectionRequired(
                                CardPresentTransactionProcess.this, transaction);
                    }
                }
            }
        });
    }

    @Override
    public void onTransactionApproved(Transaction transaction) {
        // Only the disconnect is started here; the APPROVED state itself is set by
        // onTransactionStateChange when the transaction ENDED.
        Log.d(TAG, "transaction approved");
        disconnectAccessory();
    }

    @Override
    public void onTransactionDeclined(Transaction transaction) {
        // As with approval, the DECLINED state comes from onTransactionStateChange;
        // completeProcess later adds the status code text.
        Log.d(TAG, "transaction declined");
        disconnectAccessory();
    }

    @Override
    public void onTransactionFailure(Transaction transaction, MposError error) {
        Log.d(TAG, "transaction failure");
        // An INCONCLUSIVE transaction status is recorded with the third argument true, any other
        // status with false; the accessory is disconnected in both cases.
        if (transaction.getStatus() == TransactionStatus.INCONCLUSIVE) {
            processDetails.fail(error, refund, true);
        } else {
            processDetails.fail(error, refund, false);
        }
        disconnectAccessory();
    }

    @Override
    public void onTransactionLookupWithSessionIdentifierFailure(String sessionIdentifier, MposError error) {
        // Only the lookup for this process's own session identifier is handled; results for other
        // sessions are ignored.
        if ((this.sessionIdentifier != null) && this.sessionIdentifier.equals(sessionIdentifier)) {
            Log.i(TAG, "tx lookup failure=" + error);
            processDetails.fail(error, refund, false);
            disconnectAccessory();
        }
    }

    @Override
    public void onTransactionLookupWithSessionIdentifierSuccess(String sessionIdentifier, Transaction transaction) {
        if ((this.sessionIdentifier != null) && this.sessionIdentifier.equals(sessionIdentifier)) {
            Log.i(TAG, "tx lookup success");
            this.transaction = transaction;
            // Refund is re-derived from the transaction actually found, since transaction
            // parameters may be absent on the lookup path.
            this.refund = transaction.getType().isRefund();
            processDetails.setTransaction(transaction);
            updateAccessory();
        }
    }

    @Override
    public void onTransactionRegisterFailure(MposError error) {
        // Not filtered by transaction; any registration failure reported to this listener ends the
        // process.
        Log.i(TAG, error.getDeveloperInfo());
        Log.i(TAG, "tx registration failure=" + error);
        processDetails.fail(error, refund, false);
        disconnectAccessory();
    }

    @Override
    public void onTransactionRegisterSuccess(Transaction transaction) {
        // A transaction registered after an abort request is never started: the process aborts,
        // disconnects and completes instead.
        if (abortRequested) {
            abortProcess(true);
            return;
        }

        Log.i(TAG, "tx registration success");
        this.transaction = transaction;
        processDetails.setTransaction(transaction);
        // Only a TransactionProcessWithRegistrationListener is told about registration; the update
        // starts at once without waiting for that callback to run.
        if (listener instanceof TransactionProcessWithRegistrationListener) {
            dispatchEvent(new Runnable() {
                @Override
                public void run() {
                    ((TransactionProcessWithRegistrationListener) listener).onRegistered(CardPresentTransactionProcess.this,
                            CardPresentTransactionProcess.this.transaction);
                }
            });
        }
        updateAccessory();
    }

    @Override
    public void onTransactionStateChange(Transaction transaction, TransactionState newState, boolean certified) {

        // A null state is ignored entirely, including the abortable update.
        if (newState == null) {
            return;
        }

        Log.d(TAG, "--> Transaction State: " + newState + " status:" + transaction.getStatus() + " status code:" + transaction.getStatusDetails().getCode().name());

        // Abortability is updated before the mapping, so even IDLE, which returns early, changes
        // it.
        updateAbortable(newState);

        // Defaults cover the states without a specific case, so card identification, amount
        // confirmation and execution report PROCESSING / PROCESSING.
        TransactionProcessDetailsState state = TransactionProcessDetailsState.PROCESSING;
        TransactionProcessDetailsStateDetails stateDetails = TransactionProcessDetailsStateDetails.PROCESSING;

        switch (newState) {
            case AWAITING_SIGNATURE:
            case AWAITING_IDENTIFICATION:
            case AWAITING_CREDIT_DEBIT_SELECTION:
            case AWAITING_APPLICATION_SELECTION:
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED;
                break;
            case AWAITING_CARD:
                state = TransactionProcessDetailsState.WAITING_FOR_CARD_PRESENTATION;
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_PRESENTATION;
                break;
            case AWAITING_CARD_REMOVAL:
                state = TransactionProcessDetailsState.WAITING_FOR_CARD_REMOVAL;
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_REMOVAL;
                break;
            case AWAITING_PIN:
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PIN;
                break;
            case AWAITING_COMPLETION:
                stateDetails = TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED;
                break;
            case ENDED:
                // For example, ENDED with status DECLINED reports DECLINED / DECLINED, which
                // completeProcess later turns into a status code string; a status not listed here
                // keeps PROCESSING.
                if (TransactionStatus.APPROVED.equals(transaction.getStatus())) {
                    state = TransactionProcessDetailsState.APPROVED;
                    stateDetails = TransactionProcessDetailsStateDetails.APPROVED;
                } else if (TransactionStatus.ACCEPTED.equals(transaction.getStatus())) {
                    state = TransactionProcessDetailsState.ACCEPTED;
                    stateDetails = TransactionProcessDetailsStateDetails.ACCEPTED;
                } else if (TransactionStatus.DECLINED.equals(transaction.getStatus())) {
                    state = TransactionProcessDetailsState.DECLINED;
                    stateDetails = TransactionProcessDetailsStateDetails.DECLINED;
                } else if (TransactionStatus.ABORTED.equals(transaction.getStatus())) {
                    state = TransactionProcessDetailsState.ABORTED;
                    stateDetails = TransactionProcessDetailsStateDetails.ABORTED;
                } else if (TransactionStatus.ERROR.equals(transaction.getStatus())) {
                    state = TransactionProcessDetailsState.FAILED;
                    stateDetails = TransactionProcessDetailsStateDetails.FAILED;
                } else if (TransactionStatus.INCONCLUSIVE.equals(transaction.getStatus())) {
                    state = TransactionProcessDetailsState.INCONCLUSIVE;
                    stateDetails = TransactionProcessDetailsStateDetails.INCONCLUSIVE;
                }
                break;
            case UNKNOWN:
                state = TransactionProcessDetailsState.FAILED;
                stateDetails = TransactionProcessDetailsStateDetails.FAILED;
                break;
            case IDLE:
                return;
            case AWAITING_CARD_IDENTIFICATION:
            case AWAITING_AMOUNT_CONFIRMATION:
            case AWAITING_EXECUTION:
            default:
                break;
        }
        // Only state and details are updated; finishing is left to the approved, declined, failure
        // or abort callbacks.
        processDetails.updateState(state, stateDetails);
    }
    //endregion


    //region Actions
    @Override
    public void removeTransactionProcessListener() {
        // Clears the listener both here and in the holder; a callback already posted to the
        // dispatcher reads the listener field when it runs.
        listener = null;
        if (processDetails != null) {
            processDetails.setListener((TransactionProcessListener) null);
        }
    }

    @Override
    public boolean requestAbort() {
        Log.i(TAG, "transaction=" + transaction + " accessory=" + accessory + " details=" + processDetails.getDetails());
        // Returns false for a repeated request or when the current transaction state does not
        // allow abort; otherwise the flag is set and true is returned even if nothing can be
        // cancelled right now.
        if (abortRequested) {
            return false;
        }

        if (!abortable) {
            return false;
        }

        abortRequested = true;
        Log.d(TAG, "abort requested and will be processed");

        // While connecting, the connect process is cancelled if it allows it; otherwise a running
        // update is cancelled only when the details report
        // CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE.
        if (processDetails.getDetails().getState() == TransactionProcessDetailsState.CONNECTING_TO_ACCESSORY) {
            TransactionProcessDetailsStateDetails stateDetails = processDetails.getDetails().getStateDetails();
            if (connectProcess != null
                    && connectProcess.canBeAborted()) {
                Log.d(TAG, "cancelling connect to accessory");
                connectProcess.requestAbort();
            } else if (stateDetails == TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE
                    && updateProcess != null
                    && updateProcess.canBeAborted()) {
                Log.d(TAG, "cancelling accessory update");
                updateProcess.requestAbort();
            }
        } else if (processDetails.getDetails().getState() == TransactionProcessDetailsState.PREPARING && processSteps != null) {
            Log.d(TAG, "aborting process steps");
            processSteps.abort();
        } else if (transaction != null && processDetails.getDetails().getStateDetails() == TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_PRESENTATION) {
            Log.d(TAG, "aborting transaction");
            abortTransaction(null);
        } else if (transaction != null && processDetails.getDetails().getStateDetails() == TransactionProcessDetailsStateDetails.PROCESSING_ACTION_REQUIRED) {
            // While an action is pending, signature and identification are refused through their
            // continue methods, and selections are aborted outright.
            switch (transaction.getState()) {
                case AWAITING_SIGNATURE:
                    Log.d(TAG, "aborting transaction during signature");
                    continueWithCustomerSignature((byte[]) null, false);
                    break;
                case AWAITING_IDENTIFICATION:
                    Log.d(TAG, "aborting transaction during customer identification");
                    continueWithCustomerIdentityVerified(false);
                    break;
                case AWAITING_CREDIT_DEBIT_SELECTION:
                case AWAITING_APPLICATION_SELECTION:
                    Log.d(TAG, "aborting transaction during application/creditDebit selection");
                    abortTransaction(null);
                    break;
                default:
                    break;
            }
        } else {
            // The flag alone is left to be picked up by the next phase check, such as
            // runPreparationSteps or onTransactionRegisterSuccess.
            Log.d(TAG, "nothing to abort at the moment, will quit gracefully");
        }
        return true;
    }

    @Override
    public void setTransactionProcessListener(TransactionProcessListener listener) {
        // The holder gets the new listener too, since it sends the state updates.
        this.listener = listener;
        if (processDetails != null) {
            processDetails.setListener(listener);
        }
    }

    @Override
    public void start() {
        // Profiling is reset and begun here and ended in completeProcess, so one measurement
        // covers the whole run.
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "starting transaction using process " + TAG);

        // Set before connecting and cleared only in resetState when the run completes.
        processTracker.setCardProcessOngoing(true);
        connectAccessoryIfNeeded();
    }
    //endregion


}
