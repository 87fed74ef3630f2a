// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.accessories;

/**
 * A part of the card reader an update can change; the card reader stand-in names none.
 */
public enum AccessoryUpdateRequirementComponent {
}
