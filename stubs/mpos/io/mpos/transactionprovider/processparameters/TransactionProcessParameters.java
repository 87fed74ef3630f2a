// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider.processparameters;

import io.mpos.transactionprovider.processparameters.steps.ProcessStepParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps a process runs before the transaction, in the order they were added.
 */
public class TransactionProcessParameters {

    private final List<ProcessStepParameters> mSteps = new ArrayList<ProcessStepParameters>();

    private TransactionProcessParameters() {
    }

    public List<ProcessStepParameters> getSteps() {
        return mSteps;
    }

    public static class Builder {

        private final TransactionProcessParameters mParameters = new TransactionProcessParameters();

        public Builder addStep(ProcessStepParameters step) {
            mParameters.mSteps.add(step);
            return this;
        }

        public TransactionProcessParameters build() {
            return mParameters;
        }
    }
}
