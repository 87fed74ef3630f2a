// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.cardpresent;

import io.mpos.errors.MposError;
import io.mpos.internal.gateway.listener.ExecuteTransactionListener;
import io.mpos.provider.Provider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;

/**
 * Captures the transaction the parameters refer to, at the payment service.
 */
public class CaptureTransactionProcess extends GatewayTransactionProcess {

    public CaptureTransactionProcess(Provider provider, ProcessTracker processTracker, TransactionParameters transactionParameters, BasicTransactionProcessListener listener) {
        super("CaptureTransactionProcess", provider, processTracker, transactionParameters, listener, false);
    }

    @Override
    void send(Locale locale) {
        provider.getGateway().createAndExecuteTransaction(transactionParameters, locale, new ExecuteTransactionListener() {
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
