// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.provider.listener;

import io.mpos.errors.MposError;

public interface SendCustomerReceiptListener {

    void onCustomerReceiptSendSuccess(String transactionIdentifier);

    void onCustomerReceiptSendFailure(String transactionIdentifier, MposError error);
}
