// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.internal.mock.transaction.helper;

import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionDetails;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetails;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.offline.SubmittedTransaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.UUID;

/**
 * Makes the transactions the stand-in payment service returns.
 */
public class MockTransactionFactory {

    private final DefaultPaymentDetailsFactory mPaymentDetailsFactory;

    public MockTransactionFactory(DefaultPaymentDetailsFactory paymentDetailsFactory) {
        mPaymentDetailsFactory = paymentDetailsFactory;
    }

    /**
     * A new transaction from the parameters, INITIALIZED at the processor. Without an identifier
     * the service gives it a new one.
     */
    public DefaultTransaction createTransaction(TransactionParameters parameters, String identifier, String referencedTransactionIdentifier, TransactionMode mode) {
        DefaultTransaction transaction = new DefaultTransaction(
                identifier != null ? identifier : UUID.randomUUID().toString().replace("-", ""),
                parameters.getType(),
                parameters.getAmount(),
                parameters.getCurrency(),
                mode,
                parameters.getSubject(),
                parameters.getCustomIdentifier(),
                new TransactionDetails(parameters.getIncludedTipAmount(), parameters.getApplicationFee()),
                mPaymentDetailsFactory.createPaymentDetails());
        transaction.setReferencedTransactionIdentifier(referencedTransactionIdentifier);
        transaction.setStatus(TransactionStatus.INITIALIZED);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR);
        return transaction;
    }

    public SubmittedTransaction createSubmittedTransaction(TransactionStatusDetailsCodes code) {
        TransactionStatusDetails statusDetails = new TransactionStatusDetails();
        statusDetails.setCode(code);
        return new SubmittedTransaction(statusDetails);
    }
}
