// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.accessories.components;

/**
 * A component a card reader may have; the card reader stand-in names none.
 */
public enum AccessoryComponentType {
}
