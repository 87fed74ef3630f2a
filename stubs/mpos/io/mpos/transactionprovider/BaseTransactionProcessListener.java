// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

import io.mpos.transactions.Transaction;

/**
 * The listener to extend for card-present processes; only it hears credit/debit selection.
 */
public abstract class BaseTransactionProcessListener implements TransactionProcessWithRegistrationListener {

    /**
     * Answer with continueCreditDebitSelectionWithCredit or ...WithDebit on the process.
     */
    public void onCreditDebitSelectionRequired(TransactionProcess process, Transaction transaction) {
    }
}
