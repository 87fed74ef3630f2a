// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

/**
 * A running print of a receipt on the accessory's printer.
 */
public interface PrintingProcess {
}
