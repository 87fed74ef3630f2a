// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

/**
 * A running connect, update or disconnect of the card reader.
 */
public interface AccessoryProcess {

    boolean canBeAborted();

    /**
     * Returns whether the abort was accepted; the process then completes as ABORTED.
     */
    boolean requestAbort();
}
