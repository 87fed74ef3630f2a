/*
 * Holds the current state of one transaction process and publishes changes to its listener through
 * the event dispatcher. State starts as CREATED/INITIALIZED with a two-line information array.
 * Each update replaces the details object rather than changing it. setState, fail and
 * updateInformation notify the listener, while updateState does not. Display lines come from
 * DetailsMapper prompts joined with error or free text by DisplayTextJoiner. complete() fires the
 * final onCompleted with whatever listener, transaction and details are current when its runnable
 * runs.
 */
package io.mpos.process.tracking;

import io.mpos.core.util.DisplayTextJoiner;
import io.mpos.cardpresent.TransactionProcessDetailsImpl;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;

import java.util.Arrays;

public class ProcessStateHolder {
    private String logTag;
    /**
     * Replaced as a whole by each update, so a details object already given to the listener is not
     * changed afterwards.
     */
    private TransactionProcessDetailsImpl details;
    /**
     * Can be swapped later through setListener; each notification uses the listener current at the
     * moment it is fired.
     */
    private BasicTransactionProcessListener listener;
    private Transaction transaction;
    private EventDispatcher eventDispatcher;
    private TransactionProcess process;

    public ProcessStateHolder(String logTag, TransactionProcess process, EventDispatcher eventDispatcher, BasicTransactionProcessListener listener) {
        this.logTag = logTag;
        this.process = process;
        this.listener = listener;
        this.eventDispatcher = eventDispatcher;
        // The two entries start as null lines, so getInformation returns two elements before any
        // prompt is set.
        details = new TransactionProcessDetailsImpl(TransactionProcessDetailsState.CREATED, TransactionProcessDetailsStateDetails.INITIALIZED, new String[2]);
    }

    private void notifyStatusChanged() {
        Log.d(logTag, "posting new state:" + getDetails().getState() + "::" + getDetails().getStateDetails() + " error=" + getDetails().getError() + " information=" + Arrays.toString(getDetails().getInformation()));
        // The runnable uses the details, transaction and listener captured when it is fired, so
        // each posted state reaches the listener even if another update lands first.
        final TransactionProcessDetailsImpl postedDetails = details;
        final Transaction postedTransaction = transaction;
        final BasicTransactionProcessListener postedListener = listener;
        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                postedListener.onStatusChanged(process, postedTransaction, postedDetails);
            }
        });
    }

    public TransactionProcessDetails getDetails() {
        return details;
    }

    /**
     * Both flags are used: includeDetailsPrompt selects INCONCLUSIVE over FAILED for the state and
     * its details, and overridePrompt is passed on to the prompt lookup.
     */
    public synchronized void fail(MposError error, boolean overridePrompt, boolean includeDetailsPrompt) {
        TransactionProcessDetailsStateDetails stateDetails;
        if (includeDetailsPrompt) {
            stateDetails = TransactionProcessDetailsStateDetails.INCONCLUSIVE;
        } else {
            stateDetails = TransactionProcessDetailsStateDetails.FAILED;
        }
        TransactionProcessDetailsState state = includeDetailsPrompt
                ? TransactionProcessDetailsState.INCONCLUSIVE
                : TransactionProcessDetailsState.FAILED;
        LocalizationPrompt prompt = DetailsMapper.toTransactionPrompt(stateDetails, overridePrompt);
        // The error text is looked up by the error type's key for the provider locale and centred
        // to width 40.
        String[] localizationError = LocalizationServer.getInstance().getCenteredLocalizationError(AbstractProvider.sLocale, 40, error.getErrorType().getKey());
        // The prompt line comes first and the error lines follow, normalised into the display
        // array.
        String[] information = DisplayTextJoiner.normalize(DisplayTextJoiner.join(prompt.getKey(), localizationError));
        // This is the only place a details object gets an error, so hasError is true only after
        // fail or after updateInformation keeps one.
        details = new TransactionProcessDetailsImpl(state, stateDetails, information, error);
        notifyStatusChanged();
    }

    /**
     * Copies the current lines into new details without notifying anyone, so the listener sees the
     * change only on the next notifying update.
     */
    public void updateState(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails) {
        String[] information = Arrays.copyOf(details.getInformation(), details.getInformation().length);
        details = new TransactionProcessDetailsImpl(state, stateDetails, information);
    }

    public void updateStateWithPrompt(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, boolean overridePrompt) {
        LocalizationPrompt prompt = DetailsMapper.toTransactionPrompt(stateDetails, overridePrompt);
        // A null prompt or LocalizationPrompt.NONE leaves the state unchanged and sends no
        // notification.
        if (prompt != null) {
            if (prompt == LocalizationPrompt.NONE) {
                return;
            } else {
                String[] information = DisplayTextJoiner.normalize(DisplayTextJoiner.toLines(prompt.getKey()));
                setState(state, stateDetails, information);
            }
        }
    }

    public synchronized void setState(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, String[] information) {
        details = new TransactionProcessDetailsImpl(state, stateDetails, information);
        notifyStatusChanged();
    }

    /**
     * The top-level state is derived from the details value, so callers pass only the details.
     */
    public void updateStateDetailsWithPrompt(TransactionProcessDetailsStateDetails stateDetails, boolean overridePrompt) {
        TransactionProcessDetailsState state = DetailsMapper.toTransactionState(stateDetails);
        updateStateWithPrompt(state, stateDetails, overridePrompt);
    }

    public void updateStateDetailsWithInfo(TransactionProcessDetailsStateDetails stateDetails, String[] information) {
        TransactionProcessDetailsState state = DetailsMapper.toTransactionState(stateDetails);
        setState(state,stateDetails,information);
    }

    /**
     * Takes TransactionProcessListener, so only full listeners can replace the one given at
     * construction.
     */
    public void setListener(TransactionProcessListener listener) {
        this.listener = listener;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    /**
     * Keeps the current state, state details and error, and replaces only the display lines.
     */
    public synchronized void updateInformation(String information, boolean overridePrompt) {
        String[] info = null;
        if (information != null) {
            String[] lines = DisplayTextJoiner.toLines(information);
            info = lines;
        }
        String[] finalInfo = info;
        // The prompt comes from the current state details, so the same text gets a different
        // heading depending on the state.
        LocalizationPrompt prompt = DetailsMapper.toTransactionPrompt(details.stateDetails(), overridePrompt);
        String[] arr = new String[2];
        String[] detailsString = arr;
        // With no prompt, or with NONE, the given text is dropped and two null lines are shown;
        // otherwise the prompt line is followed by the text lines.
        if (prompt != null) {
            if (prompt != LocalizationPrompt.NONE) {
                String[] joined = DisplayTextJoiner.normalize(DisplayTextJoiner.join(prompt.getKey(), finalInfo));
                detailsString = joined;
            } else {
                detailsString = arr;
            }
        }
        details = new TransactionProcessDetailsImpl(details.state(), details.stateDetails(), detailsString, details.getError());
        notifyStatusChanged();
    }

    public boolean hasError() {
        return details.getError() != null;
    }

    public synchronized void complete() {
        Log.d(logTag, "completing:" + getDetails().getState() + "::" + getDetails().getStateDetails() + " information=" + Arrays.toString(getDetails().getInformation()));
        // The runnable reads listener, transaction and details when it runs, so changes made after
        // complete() and before dispatch are what onCompleted receives.
        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(process, transaction, details);
            }
        });
    }
}
