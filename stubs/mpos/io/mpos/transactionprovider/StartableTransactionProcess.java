// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

/**
 * A process created by the SDK that runs once start is called.
 */
public interface StartableTransactionProcess extends TransactionProcess {

    void start();
}
