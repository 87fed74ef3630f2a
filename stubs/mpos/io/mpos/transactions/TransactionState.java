// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactions;

/**
 * Where a transaction stands on the card reader. IDLE before the reader starts, ENDED once the
 * status is final.
 */
public enum TransactionState {
    UNKNOWN,
    IDLE,
    AWAITING_CARD,
    AWAITING_CARD_IDENTIFICATION,
    AWAITING_AMOUNT_CONFIRMATION,
    AWAITING_APPLICATION_SELECTION,
    AWAITING_CREDIT_DEBIT_SELECTION,
    AWAITING_PIN,
    AWAITING_EXECUTION,
    AWAITING_SIGNATURE,
    AWAITING_IDENTIFICATION,
    AWAITING_COMPLETION,
    AWAITING_CARD_REMOVAL,
    ENDED
}
