// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.internal.cardpresent.steps;

import io.mpos.accessories.Accessory;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * What a step may read from and report to its process.
 */
public interface ProcessStepsContext {

    String getSessionIdentifier();

    void updateStateDetails(TransactionProcessDetailsStateDetails details);

    TransactionParameters getTransactionParameters();

    Accessory getAccessory();
}
