// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * Gets a null error once the receipt was sent.
 */
public interface SendReceiptListener {

    void onCompleted(String transactionIdentifier, MposError error);
}
