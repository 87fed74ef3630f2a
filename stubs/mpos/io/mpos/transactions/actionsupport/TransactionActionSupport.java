// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactions.actionsupport;

/**
 * Data that comes with an action a transaction waits for; its kind follows the action.
 */
public interface TransactionActionSupport {
}
