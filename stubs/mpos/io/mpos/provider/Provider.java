// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.provider;

import io.mpos.platform.LocalizationToolbox;
import io.mpos.provider.listener.QueryTransactionsListener;
import io.mpos.provider.listener.SendCustomerReceiptListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.transactionprovider.FilterParameters;

/**
 * Talks to the payment service. Results reach every listener added for their kind, later and on
 * another thread.
 */
public interface Provider {

    LocalizationToolbox getLocalizationToolbox();

    DefaultPaymentDetailsFactory getPaymentDetailsFactory();

    void lookupTransactionWithTransactionIdentifier(String transactionIdentifier);

    void addTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener listener);

    void removeTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener listener);

    void queryTransactions(FilterParameters filterParameters, boolean reverse, int offset, int limit);

    void addQueryTransactionsListener(QueryTransactionsListener listener);

    void removeQueryTransactionsListener(QueryTransactionsListener listener);

    void sendCustomerReceiptForTransaction(String transactionIdentifier, String email);

    void addSendCustomerReceiptListener(SendCustomerReceiptListener listener);

    void removeSendCustomerReceiptListener(SendCustomerReceiptListener listener);
}
