// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.accessories.events;

/**
 * Reported to accessory component listeners; the card reader stand-in reports none.
 */
public enum AccessoryKeyEvent {
}
