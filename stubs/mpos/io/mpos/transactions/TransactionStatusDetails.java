// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactions;

/**
 * The detailed code behind a transaction status.
 */
public class TransactionStatusDetails {

    private TransactionStatusDetailsCodes mCode = TransactionStatusDetailsCodes.NONE;

    public TransactionStatusDetailsCodes getCode() {
        return mCode;
    }

    public void setCode(TransactionStatusDetailsCodes code) {
        mCode = code;
    }
}
