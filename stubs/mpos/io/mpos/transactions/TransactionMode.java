// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactions;

/**
 * ONLINE goes to the payment service at once; OFFLINE stores the transaction for a later batch
 * submission.
 */
public enum TransactionMode {
    ONLINE,
    OFFLINE
}
