// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.accessories.displayupdate;

/**
 * What a display update from the card reader shows: plain text, or the PIN entry.
 */
public enum DisplayUpdateType {
    TEXT,
    PIN
}
