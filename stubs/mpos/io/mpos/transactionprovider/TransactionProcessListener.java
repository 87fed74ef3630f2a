// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.Transaction;

import java.util.List;

/**
 * Also hears the actions a card-present process waits for; answer each through the process.
 */
public interface TransactionProcessListener extends BasicTransactionProcessListener {

    void onCustomerSignatureRequired(TransactionProcess process, Transaction transaction);

    void onCustomerVerificationRequired(TransactionProcess process, Transaction transaction);

    void onApplicationSelectionRequired(TransactionProcess process, Transaction transaction, List<ApplicationInformation> applications);
}
