// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.platform;

/**
 * Loads files shipped with the SDK; the stand-in ships none.
 */
public interface AssetsLoader {
}
