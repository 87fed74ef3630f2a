// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactions.receipts;

/**
 * What the payment service returns for an approved transaction.
 */
public class ClearingDetails {

    private final String mTransactionIdentifier;
    private final String mAuthorizationCode;

    public ClearingDetails(String transactionIdentifier, String authorizationCode) {
        mTransactionIdentifier = transactionIdentifier;
        mAuthorizationCode = authorizationCode;
    }

    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }

    public String getAuthorizationCode() {
        return mAuthorizationCode;
    }
}
