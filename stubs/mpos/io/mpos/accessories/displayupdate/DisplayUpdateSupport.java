// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.accessories.displayupdate;

/**
 * Data that comes with a display update; its kind follows the update type.
 */
public interface DisplayUpdateSupport {
}
