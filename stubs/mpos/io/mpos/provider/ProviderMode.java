// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.provider;

/**
 * Which payment service environment to use. The stand-in payment service is the same for every
 * mode.
 */
public enum ProviderMode {
    UNKNOWN,
    LIVE
}
