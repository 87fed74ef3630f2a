// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

public enum PrintingProcessDetailsState {
    CREATED,
    FETCHING_TRANSACTION,
    CONNECTING_TO_PRINTER,
    SENDING_TO_PRINTER,
    SENT_TO_PRINTER,
    FAILED,
    ABORTED
}
