// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.internal.cardpresent.steps;

import io.mpos.errors.MposError;

public interface ProcessStepsCallback {

    void onStepsCompleted();

    void onStepsFailed(MposError error);
}
