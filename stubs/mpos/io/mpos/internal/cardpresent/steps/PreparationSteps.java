// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.internal.cardpresent.steps;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.mock.MockConfiguration;
import io.mpos.mockconfig.DefaultMockConfiguration;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.processparameters.steps.ProcessStepParameters;
import io.mpos.transactionprovider.processparameters.steps.tipping.TippingProcessStepParameters;
import io.mpos.transactions.parameters.DefaultTransactionParameters;

import java.math.BigDecimal;

/**
 * Runs the steps before a transaction on the card reader. The reader is simulated: what the
 * customer does follows the current mock configuration.
 */
public class PreparationSteps {

    /**
     * Blocks while the step runs; returns the error it failed with, or null.
     */
    MposError run(ProcessStepParameters step, ProcessStepsContext context) throws InterruptedException {
        switch (step.getType()) {
            case TIPPING:
                return askForTip((TippingProcessStepParameters) step, context);
            default:
                return null;
        }
    }

    /**
     * An entered tip is the suggested amount (a total: the suggested total, else the amount as it
     * is); a tip above zero is added to the amount.
     */
    private MposError askForTip(TippingProcessStepParameters tipping, ProcessStepsContext context) throws InterruptedException {
        context.updateStateDetails(TransactionProcessDetailsStateDetails.PREPARING_TRANSACTION_ASKING_FOR_TIP);
        MockConfiguration config = DefaultMockConfiguration.getCurrent();
        Thread.sleep(config.getDelayLong());

        switch (config.getTippingAccessoryComponentBehavior()) {
            case ERROR:
                return new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Mocked TippingAccessoryComponentBehavior.ERROR");
            case NO_TIP:
                return null;
            default:
                DefaultTransactionParameters parameters = (DefaultTransactionParameters) context.getTransactionParameters();
                BigDecimal amount = parameters.getAmount();
                BigDecimal tip;
                if (tipping.isAskForTotalAmount()) {
                    tip = tipping.getSuggestedAmount() != null ? tipping.getSuggestedAmount().subtract(amount) : BigDecimal.ZERO;
                } else {
                    tip = tipping.getSuggestedAmount() != null ? tipping.getSuggestedAmount() : BigDecimal.ZERO;
                }
                if (tip.signum() > 0) {
                    parameters.setAmount(amount.add(tip));
                    parameters.setIncludedTipAmount(tip);
                }
                return null;
        }
    }
}
