// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactions.parameters;

import java.math.BigDecimal;

/**
 * A copy of the caller's parameters that the process steps may change, for example to add a tip.
 */
public class DefaultTransactionParameters extends TransactionParameters {

    public DefaultTransactionParameters(TransactionParameters parameters) {
        mParametersType = parameters.mParametersType;
        mType = parameters.mType;
        mAmount = parameters.mAmount;
        mCurrency = parameters.mCurrency;
        mSubject = parameters.mSubject;
        mCustomIdentifier = parameters.mCustomIdentifier;
        mApplicationFee = parameters.mApplicationFee;
        mIncludedTipAmount = parameters.mIncludedTipAmount;
        mMetadata = parameters.mMetadata;
        mReferencedTransactionIdentifier = parameters.mReferencedTransactionIdentifier;
    }

    public void setAmount(BigDecimal amount) {
        mAmount = amount;
    }

    public void setIncludedTipAmount(BigDecimal includedTipAmount) {
        mIncludedTipAmount = includedTipAmount;
    }
}
