// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.accessories;

/**
 * Whether the card reader needs an update; the card reader stand-in names none.
 */
public enum AccessoryUpdateRequirementStatus {
}
