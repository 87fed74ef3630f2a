// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.internal.cardpresent.steps;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactionprovider.processparameters.steps.ProcessStepParameters;

import java.util.List;

/**
 * Runs the steps one after another on a thread of its own and reports once: completed, or failed
 * with the first error. An abort stops the step that runs and fails with TRANSACTION_ABORTED.
 */
public class ProcessStepRunner {

    private final PreparationSteps mSteps;
    private final ProcessStepsCallback mCallback;
    private final ProcessStepsContext mContext;
    private Thread mThread;
    private volatile boolean mAborted;

    public ProcessStepRunner(PreparationSteps steps, ProcessStepsCallback callback, ProcessStepsContext context) {
        mSteps = steps;
        mCallback = callback;
        mContext = context;
    }

    /**
     * Without steps the callback is told at once, on the calling thread.
     */
    public void start(final List<ProcessStepParameters> steps) {
        if (steps.isEmpty()) {
            mCallback.onStepsCompleted();
            return;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (ProcessStepParameters step : steps) {
                    MposError error;
                    try {
                        error = mAborted ? aborted() : mSteps.run(step, mContext);
                    } catch (InterruptedException e) {
                        error = aborted();
                    }
                    if (error != null) {
                        mCallback.onStepsFailed(error);
                        return;
                    }
                }
                mCallback.onStepsCompleted();
            }
        }, "mpos-process-steps");
        mThread.start();
    }

    public void abort() {
        mAborted = true;
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    private static MposError aborted() {
        return new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "Process steps aborted");
    }
}
