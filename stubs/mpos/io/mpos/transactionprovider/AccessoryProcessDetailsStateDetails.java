// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

public enum AccessoryProcessDetailsStateDetails {
    INITIALIZED,
    CONNECTING_TO_ACCESSORY,
    CONNECTING_TO_ACCESSORY_RETRYING,
    CHECKING_FOR_UPDATE,
    PROVISIONING_ACCESSORY,
    UPDATING_ACCESSORY,
    DISCONNECTING_FROM_ACCESSORY,
    COMPLETED,
    FAILED,
    ABORTED
}
