// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

public enum CardProcessDetailsState {
    CREATED,
    CONNECTING_TO_ACCESSORY,
    WAITING_FOR_CARD_PRESENTATION,
    COMPLETED,
    FAILED,
    ABORTED
}
