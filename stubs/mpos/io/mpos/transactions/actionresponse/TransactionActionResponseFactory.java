// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactions.actionresponse;

import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.TransactionAction;

/**
 * Makes the answers a transaction process passes on to the provider.
 */
public class TransactionActionResponseFactory {

    public TransactionActionResponse createResponseForCreditDebitSelectionWithCredit() {
        return new TransactionActionResponse(TransactionAction.CREDIT_DEBIT_SELECTION, true, null);
    }

    public TransactionActionResponse createResponseForCreditDebitSelectionWithDebit() {
        return new TransactionActionResponse(TransactionAction.CREDIT_DEBIT_SELECTION, false, null);
    }

    public TransactionActionResponse createResponseForIdentificationAction(boolean verified) {
        return new TransactionActionResponse(TransactionAction.CUSTOMER_IDENTIFICATION, verified, null);
    }

    /**
     * The stand-in payment service keeps no signature image, so only its validity counts.
     */
    public TransactionActionResponse createResponseForSignatureAction(byte[] signature, boolean signatureValid) {
        return new TransactionActionResponse(TransactionAction.CUSTOMER_SIGNATURE, signatureValid, null);
    }

    /**
     * The customer signs the printed receipt instead.
     */
    public TransactionActionResponse createResponseForSignatureOnReceiptAction() {
        return new TransactionActionResponse(TransactionAction.CUSTOMER_SIGNATURE, true, null);
    }

    public TransactionActionResponse createResponseForApplicationSelection(ApplicationInformation applicationInformation) {
        return new TransactionActionResponse(TransactionAction.APPLICATION_SELECTION, applicationInformation != null, applicationInformation);
    }
}
