// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.cardpresent;

import io.mpos.errors.MposError;
import io.mpos.internal.gateway.listener.RefundTransactionListener;
import io.mpos.provider.Provider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;

/**
 * Refunds the transaction the parameters refer to, at the payment service.
 */
public class RefundTransactionProcess extends GatewayTransactionProcess {

    public RefundTransactionProcess(Provider provider, ProcessTracker processTracker, TransactionParameters transactionParameters, BasicTransactionProcessListener listener) {
        super("RefundTransactionProcess", provider, processTracker, transactionParameters, listener, true);
    }

    @Override
    void send(Locale locale) {
        provider.getGateway().refundTransaction(transactionParameters, locale, new RefundTransactionListener() {
            @Override
            public void success(Transaction transaction) {
                succeeded(transaction);
            }

            @Override
            public void failure(MposError error) {
                failed(error);
            }
        });
    }
}
