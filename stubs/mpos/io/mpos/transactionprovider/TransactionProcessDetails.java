// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * One state of a transaction process, with the text lines for the user and the error it failed
 * with.
 */
public interface TransactionProcessDetails {

    TransactionProcessDetailsState getState();

    TransactionProcessDetailsStateDetails getStateDetails();

    String[] getInformation();

    MposError getError();
}
