/*
 * Tracks the state of a printing process and reports changes and completion to a
 * PrintingProcessListener through an EventDispatcher. The details start as INITIALIZED;
 * updateState maps a detail value to a state and prompt via DetailsMapper, setState writes the
 * state and notifies, and fail records the error with a localized failure text. Unlike the card
 * tracker, the listener is handed the tracker's own details instance, the same object that later
 * updates change.
 */
package io.mpos.process.tracking;

import io.mpos.cardpresent.PrintingProcessDetailsImpl;
import io.mpos.internal.helper.DisplayTextJoiner;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.transactionprovider.PrintingProcess;
import io.mpos.transactionprovider.PrintingProcessDetails;
import io.mpos.transactionprovider.PrintingProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;
import io.mpos.transactionprovider.PrintingProcessListener;

import java.util.Arrays;

public class PrintingProcessTracker {
    private String logTag;
    private PrintingProcessDetailsImpl details;
    private PrintingProcess printingProcess;
    private PrintingProcessListener listener;
    private EventDispatcher dispatcher;

    public PrintingProcessTracker(String logTag, PrintingProcess printingProcess, EventDispatcher dispatcher, PrintingProcessListener listener) {
        this.logTag = logTag;
        this.printingProcess = printingProcess;
        this.listener = listener;
        this.dispatcher = dispatcher;
        this.details = new PrintingProcessDetailsImpl(PrintingProcessDetailsStateDetails.INITIALIZED);
    }

    private void notifyListener() {
        Log.d(logTag, "posting new state:" + getDetails().getState() + "::" + getDetails().getStateDetails() + " error=" + getDetails().getError() + " information=" + Arrays.toString(getDetails().getInformation()));

        dispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onStatusChanged(printingProcess, details);
            }
        });
    }

    public PrintingProcessDetails getDetails() {
        return this.details;
    }

    /**
     * The error must be a DefaultMposError with non-null info: the cast throws ClassCastException
     * otherwise, and trim throws NullPointerException on null info. After trimming, the failure
     * text is built as in the card tracker, from error lines centered at width 40 in the provider
     * locale under the PROVIDER_COMPONENT_PRINTER_FAILED prompt.
     */
    public synchronized void fail(MposError error) {

        ((DefaultMposError)error).setInfo(error.getInfo().trim());
        details.setError(error);
        details.setStateDetails(PrintingProcessDetailsStateDetails.FAILED);
        details.setState(PrintingProcessDetailsState.FAILED);

        LocalizationPrompt prompt = DetailsMapper.toPrintingPrompt(PrintingProcessDetailsStateDetails.FAILED);
        LocalizationServer localizationServer = LocalizationServer.getInstance();
        String[] displayLines = localizationServer.getCenteredLocalizationError(AbstractProvider.sLocale, 40, error.getErrorType().getKey());
        String[] mergingStatusMessage = DisplayTextJoiner.join(prompt.getKey(), displayLines);
        String[] displayText = DisplayTextJoiner.format(mergingStatusMessage);

        this.details.setInformation(displayText);
        notifyListener();
    }

    public void updateState(PrintingProcessDetailsState state, PrintingProcessDetailsStateDetails stateDetails) {
        LocalizationPrompt prompt = DetailsMapper.toPrintingPrompt(stateDetails);

        if (prompt != null) {
            // NONE stops here with no change and no notification, e.g. updateState(INITIALIZED)
            // maps to CREATED and NONE and so does nothing.
            if (prompt == LocalizationPrompt.NONE) {
                return;
            }
            String[] displayText = DisplayTextJoiner.format(
                    DisplayTextJoiner.format(
                            prompt.getKey()));
            setState(state, stateDetails, displayText);
        }
    }

    /**
     * Unlike the card tracker's setState, this one notifies the listener itself, and it leaves any
     * earlier error in place.
     */
    public synchronized void setState(PrintingProcessDetailsState state, PrintingProcessDetailsStateDetails stateDetails, String[] displayText) {

        this.details.setState(state);
        this.details.setStateDetails(stateDetails);
        this.details.setInformation(displayText);

        notifyListener();
    }

    public void updateState(PrintingProcessDetailsStateDetails stateDetails) {
        updateState(DetailsMapper.toPrintingState(stateDetails), stateDetails);
    }

    /**
     * Sets no fields, so the listener gets whatever state was last written.
     */
    public synchronized void complete() {
        Log.d(logTag, "completing:" + getDetails().getState() + "::" + getDetails().getStateDetails() + " information=" + Arrays.toString(getDetails().getInformation()));
        dispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(printingProcess, details);
            }
        });
    }
}
