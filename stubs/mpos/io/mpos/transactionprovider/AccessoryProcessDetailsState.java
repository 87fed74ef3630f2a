// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

public enum AccessoryProcessDetailsState {
    CREATED,
    CONNECTING_TO_ACCESSORY,
    UPDATING_ACCESSORY,
    DISCONNECTING_FROM_ACCESSORY,
    COMPLETED,
    FAILED,
    ABORTED
}
