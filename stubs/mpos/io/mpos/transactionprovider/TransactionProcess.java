// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactionprovider;

import android.graphics.Bitmap;

import io.mpos.accessories.Accessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.Transaction;

/**
 * A running transaction; its listener learns the states and the actions to answer here.
 */
public interface TransactionProcess {

    boolean canBeAborted();

    /**
     * Returns whether the abort was accepted.
     */
    boolean requestAbort();

    void continueWithCustomerIdentityVerified(boolean verified);

    void continueWithCustomerSignature(Bitmap signature, boolean signatureValid);

    void continueWithCustomerSignature(byte[] signature, boolean signatureValid);

    void continueWithCustomerSignatureOnReceipt();

    void continueWithSelectedApplication(ApplicationInformation applicationInformation);

    void continueCreditDebitSelectionWithCredit();

    void continueCreditDebitSelectionWithDebit();

    Accessory getAccessory();

    TransactionProcessDetails getDetails();

    Transaction getTransaction();

    void setTransactionProcessListener(TransactionProcessListener listener);

    void removeTransactionProcessListener();
}
