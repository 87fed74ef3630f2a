// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;
import java.util.Map;

/**
 * What a transaction is to do: the kind of request, amount and currency, and the texts that go
 * with it. Built with {@link Builder}.
 */
public class TransactionParameters {

    /**
     * The kind of request the parameters describe.
     */
    public enum Type {
        CHARGE,
        REFUND,
        CAPTURE
    }

    protected Type mParametersType;
    protected TransactionType mType;
    protected BigDecimal mAmount;
    protected Currency mCurrency;
    protected String mSubject;
    protected String mCustomIdentifier;
    protected BigDecimal mApplicationFee;
    protected BigDecimal mIncludedTipAmount;
    protected Map<String, String> mMetadata;
    protected String mReferencedTransactionIdentifier;

    protected TransactionParameters() {
    }

    public Type getParametersType() {
        return mParametersType;
    }

    public TransactionType getType() {
        return mType;
    }

    public BigDecimal getAmount() {
        return mAmount;
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getCustomIdentifier() {
        return mCustomIdentifier;
    }

    public BigDecimal getApplicationFee() {
        return mApplicationFee;
    }

    /**
     * The tip the customer added on the card reader, already part of the amount; null without one.
     */
    public BigDecimal getIncludedTipAmount() {
        return mIncludedTipAmount;
    }

    /**
     * Null for a charge; a refund or capture names the transaction it refers to.
     */
    public String getReferencedTransactionIdentifier() {
        return mReferencedTransactionIdentifier;
    }

    public static class Builder {

        private final TransactionParameters mParameters = new TransactionParameters();

        public Builder charge(BigDecimal amount, Currency currency) {
            mParameters.mParametersType = Type.CHARGE;
            mParameters.mType = TransactionType.CHARGE;
            mParameters.mAmount = amount;
            mParameters.mCurrency = currency;
            return this;
        }

        public Builder subject(String subject) {
            mParameters.mSubject = subject;
            return this;
        }

        public Builder customIdentifier(String customIdentifier) {
            mParameters.mCustomIdentifier = customIdentifier;
            return this;
        }

        public Builder applicationFee(BigDecimal applicationFee) {
            mParameters.mApplicationFee = applicationFee;
            return this;
        }

        public Builder metadata(Map<String, String> metadata) {
            mParameters.mMetadata = metadata;
            return this;
        }

        public TransactionParameters build() {
            return mParameters;
        }
    }
}
