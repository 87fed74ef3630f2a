// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

/**
 * Works with transactions already made: look them up, query them, send their receipts.
 */
public interface TransactionModule {

    void lookupTransaction(String transactionIdentifier, LookupTransactionListener listener);

    void queryTransactions(FilterParameters filterParameters, QueryTransactionsListener listener);

    void queryTransactions(FilterParameters filterParameters, boolean reverse, int offset, int limit, QueryTransactionsListener listener);

    void sendCustomerReceiptForTransaction(String transactionIdentifier, String email, SendReceiptListener listener);
}
