/*
 * Keeps the current state of a card-reading process and reports each change to a
 * ReadCardProcessListener through an EventDispatcher. Callers move the process forward with
 * updateState, which derives the coarse state and the display prompt from a detail value via
 * DetailsMapper, or end it with fail or complete. Each update writes into one shared
 * CardProcessDetailsSnapshot, then hands the listener a new snapshot object built from it at that
 * moment.
 */
package io.mpos.process.tracking;

import io.mpos.cardpresent.CardProcessDetailsSnapshot;
import io.mpos.internal.helper.DisplayTextJoiner;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.transactionprovider.CardProcess;
import io.mpos.transactionprovider.CardProcessDetails;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;
import io.mpos.transactionprovider.ReadCardProcessListener;

import java.util.Arrays;

public class CardProcessTracker {

    private EventDispatcher dispatcher;
    private String logTag;
    private CardProcessDetailsSnapshot details;

    private CardProcess cardProcess;
    private ReadCardProcessListener listener;

    public CardProcessTracker(String logTag, CardProcess cardProcess, ReadCardProcessListener listener, EventDispatcher dispatcher) {
        this.logTag = logTag;
        this.cardProcess = cardProcess;
        this.listener = listener;
        this.dispatcher = dispatcher;
        details = new CardProcessDetailsSnapshot();
    }

    private void notifyListener() {
        Log.d(logTag, "posting new state:" + getDetails().state() + "::" + getDetails().stateDetails() + " error=" + getDetails().getError() + " information=" + Arrays.toString(getDetails().getInformation()));
        // The snapshot is built here on the calling thread, before the dispatcher runs the
        // callback, and the runnable holds this new object rather than the details field that
        // later updates keep changing.
        final CardProcessDetails snapshot = new CardProcessDetailsSnapshot(details);

        dispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onStatusChanged(cardProcess, snapshot);
            }
        });
    }

    public CardProcessDetailsSnapshot getDetails() {
        return details;
    }

    /**
     * Builds the failure text by centering the localized error lines for this error type at width
     * 40 in the provider locale, joining them under the FAILED prompt key and formatting the
     * result, then records FAILED state and detail with the error and notifies.
     */
    public void fail(MposError error) {
        LocalizationPrompt prompt = DetailsMapper.toCardPrompt(CardProcessDetailsStateDetails.FAILED);
        LocalizationServer localizationServer = LocalizationServer.getInstance();
        String[] displayLines = localizationServer.getCenteredLocalizationError(AbstractProvider.sLocale, 40, error.getErrorType().getKey());
        String[] mergingStatusMessage = DisplayTextJoiner.join(prompt.getKey(), displayLines);
        String[] displayText = DisplayTextJoiner.format(mergingStatusMessage);
        setState(CardProcessDetailsState.FAILED, CardProcessDetailsStateDetails.FAILED, displayText, error);
        notifyListener();
    }

    public void updateState(CardProcessDetailsState state, CardProcessDetailsStateDetails stateDetails) {
        LocalizationPrompt prompt = DetailsMapper.toCardPrompt(stateDetails);

        // A NONE prompt ends the call with no change and no notification; for example INITIALIZED
        // maps to NONE, so updateState(CREATED, INITIALIZED) leaves the details as they were.
        if (prompt != null) {
            if (prompt == LocalizationPrompt.NONE) {
                return;
            }
            String[] displayText = DisplayTextJoiner.format(
                    DisplayTextJoiner.format(
                            prompt.getKey()));

            updateState(state, stateDetails, displayText);
        }
    }

    public void updateState(CardProcessDetailsState state, CardProcessDetailsStateDetails stateDetails, String[] displayText) {
        setState(state, stateDetails, displayText, null);
        notifyListener();
    }

    /**
     * Only writes the four fields and does not notify the listener, unlike the updateState and
     * fail paths; the error is overwritten each time, so passing null clears an earlier one.
     */
    public void setState(CardProcessDetailsState state, CardProcessDetailsStateDetails stateDetails, String[] displayText, MposError error) {
        details.setState(state);
        details.setStateDetails(stateDetails);
        details.setInformation(displayText);
        details.setError(error);
    }

    /**
     * Derives the state from the detail, e.g. CONNECTING_TO_ACCESSORY_UPDATING gives state
     * CONNECTING_TO_ACCESSORY with prompt PROVIDER_ACCESSORY_UPDATING.
     */
    public void updateState(CardProcessDetailsStateDetails stateDetails) {
        updateState(DetailsMapper.toCardState(stateDetails), stateDetails);
    }

    /**
     * Reports completion with whatever state was last set; it changes no fields itself, so the
     * final state must already be in place.
     */
    public void complete() {
        Log.d(logTag, "completing:" + getDetails().state() + "::" + getDetails().stateDetails() + " information=" + Arrays.toString(getDetails().getInformation()));

        final CardProcessDetails snapshot = new CardProcessDetailsSnapshot(details);
        dispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(cardProcess, snapshot);
            }
        });
    }
}
