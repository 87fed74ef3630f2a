// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

public enum CardProcessDetailsStateDetails {
    INITIALIZED,
    CONNECTING_TO_ACCESSORY,
    CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE,
    CONNECTING_TO_ACCESSORY_UPDATING,
    CONNECTING_TO_ACCESSORY_WAITING_FOR_READER,
    WAITING_FOR_CARD_PRESENTATION,
    COMPLETED,
    FAILED,
    ABORTED
}
