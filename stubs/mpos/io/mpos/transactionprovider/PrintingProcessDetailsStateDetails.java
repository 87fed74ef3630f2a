// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

public enum PrintingProcessDetailsStateDetails {
    INITIALIZED,
    FETCHING_TRANSACTION,
    CONNECTING_TO_PRINTER,
    CONNECTING_TO_ACCESSORY_WAITING_FOR_PRINTER,
    SENDING_TO_PRINTER,
    SENDING_CHECKING_PRINTER_STATE,
    SENT_TO_PRINTER,
    FAILED,
    FAILED_PRINTER_ERROR_COVER_OPEN,
    FAILED_PRINTER_ERROR_PAPER_LOW_OR_OUT,
    ABORTED
}
