// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.platform;

/**
 * Where the SDK logs to; the stand-in logs to the Android log (see io.mpos.shared.helper.Log).
 */
public interface MposLogger {
}
