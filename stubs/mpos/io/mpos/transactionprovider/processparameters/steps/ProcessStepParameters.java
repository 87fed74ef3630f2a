// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider.processparameters.steps;

/**
 * One step that runs on the card reader before the transaction is registered.
 */
public interface ProcessStepParameters {

    ProcessStepParametersType getType();
}
