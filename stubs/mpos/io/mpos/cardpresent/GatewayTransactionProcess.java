// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.cardpresent;

import android.graphics.Bitmap;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.process.tracking.ProcessStateHolder;
import io.mpos.provider.Provider;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;

/**
 * A process the payment service does alone, without the card reader: one request, then the
 * result. Nothing waits for an action, and it cannot be aborted.
 */
abstract class GatewayTransactionProcess implements StartableTransactionProcess {

    protected final DefaultProvider provider;
    protected final TransactionParameters transactionParameters;
    private final ProcessTracker mProcessTracker;
    private final ProcessStateHolder mProcessDetails;
    private final boolean mRefund;
    private volatile Transaction mTransaction;

    GatewayTransactionProcess(String tag, Provider provider, ProcessTracker processTracker, TransactionParameters transactionParameters,
                              BasicTransactionProcessListener listener, boolean refund) {
        this.provider = (DefaultProvider) provider;
        this.transactionParameters = transactionParameters;
        mProcessTracker = processTracker;
        mRefund = refund;
        mProcessDetails = new ProcessStateHolder(tag, this, this.provider.getPlatformToolkit().getEventDispatcher(), listener);
    }

    /**
     * Sends the request; its answer goes to succeeded or failed.
     */
    abstract void send(Locale locale);

    @Override
    public void start() {
        mProcessTracker.setNonCardProcessOngoing(true);
        mProcessDetails.updateStateDetailsWithPrompt(TransactionProcessDetailsStateDetails.PROCESSING, mRefund);
        send(provider.getLocalizationToolbox().getLocale());
    }

    void succeeded(Transaction transaction) {
        mTransaction = transaction;
        mProcessDetails.setTransaction(transaction);
        if (transaction.getStatus() == TransactionStatus.APPROVED) {
            mProcessDetails.updateState(TransactionProcessDetailsState.APPROVED, TransactionProcessDetailsStateDetails.APPROVED);
        } else if (transaction.getStatus() == TransactionStatus.ACCEPTED) {
            mProcessDetails.updateState(TransactionProcessDetailsState.ACCEPTED, TransactionProcessDetailsStateDetails.ACCEPTED);
        } else if (transaction.getStatus() == TransactionStatus.DECLINED) {
            mProcessDetails.updateState(TransactionProcessDetailsState.DECLINED, TransactionProcessDetailsStateDetails.DECLINED);
        } else {
            mProcessDetails.updateState(TransactionProcessDetailsState.FAILED, TransactionProcessDetailsStateDetails.FAILED);
        }
        mProcessDetails.updateInformation(null, mRefund);
        complete();
    }

    /**
     * A timeout of the payment service leaves the result unknown (INCONCLUSIVE).
     */
    void failed(MposError error) {
        mProcessDetails.fail(error, mRefund, error.getErrorType() == ErrorType.SERVER_TIMEOUT);
        complete();
    }

    private void complete() {
        mProcessDetails.complete();
        mProcessTracker.setNonCardProcessOngoing(false);
    }

    @Override
    public boolean canBeAborted() {
        return false;
    }

    @Override
    public boolean requestAbort() {
        return false;
    }

    /**
     * Nothing waits for an answer here, so answers are dropped.
     */
    @Override
    public void continueWithCustomerIdentityVerified(boolean verified) {
    }

    @Override
    public void continueWithCustomerSignature(Bitmap signature, boolean signatureValid) {
    }

    @Override
    public void continueWithCustomerSignature(byte[] signature, boolean signatureValid) {
    }

    @Override
    public void continueWithCustomerSignatureOnReceipt() {
    }

    @Override
    public void continueWithSelectedApplication(ApplicationInformation applicationInformation) {
    }

    @Override
    public void continueCreditDebitSelectionWithCredit() {
    }

    @Override
    public void continueCreditDebitSelectionWithDebit() {
    }

    /**
     * No card reader takes part.
     */
    @Override
    public Accessory getAccessory() {
        return null;
    }

    @Override
    public TransactionProcessDetails getDetails() {
        return mProcessDetails.getDetails();
    }

    @Override
    public Transaction getTransaction() {
        return mTransaction;
    }

    @Override
    public void setTransactionProcessListener(TransactionProcessListener listener) {
        mProcessDetails.setListener(listener);
    }

    @Override
    public void removeTransactionProcessListener() {
        mProcessDetails.setListener(null);
    }
}
