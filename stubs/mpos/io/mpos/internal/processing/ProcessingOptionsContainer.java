// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.internal.processing;

/**
 * The processing options the payment service sends with a registered transaction; the stand-in
 * service sends none.
 */
public class ProcessingOptionsContainer {
}
