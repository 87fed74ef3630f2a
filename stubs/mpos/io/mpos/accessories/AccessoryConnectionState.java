// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.accessories;

public enum AccessoryConnectionState {
    DISCONNECTED,
    CONNECTED,
    /**
     * Connected, but the reader does not answer; it is disconnected even when kept alive.
     */
    CONNECTED_BUT_UNAVAILABLE
}
