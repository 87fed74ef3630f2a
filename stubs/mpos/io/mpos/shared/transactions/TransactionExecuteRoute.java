// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.transactions;

/**
 * How the payment service executes a registered transaction: EXTERNAL waits for the card's
 * online authorization, INTERNAL approves it early.
 */
public enum TransactionExecuteRoute {
    EXTERNAL,
    INTERNAL
}
