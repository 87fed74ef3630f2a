// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * One state of a printing process.
 */
public interface PrintingProcessDetails {

    PrintingProcessDetailsState getState();

    PrintingProcessDetailsStateDetails getStateDetails();

    String[] getInformation();

    MposError getError();
}
