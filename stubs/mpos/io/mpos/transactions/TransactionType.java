// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactions;

public enum TransactionType {
    CHARGE,
    REFUND;

    public boolean isRefund() {
        return this == REFUND;
    }
}
