// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.transactions;

import java.math.BigDecimal;

/**
 * Amounts inside a transaction's amount: the tip the customer added and the application fee.
 */
public class TransactionDetails {

    private final BigDecimal mIncludedTipAmount;
    private final BigDecimal mApplicationFee;

    public TransactionDetails(BigDecimal includedTipAmount, BigDecimal applicationFee) {
        mIncludedTipAmount = includedTipAmount;
        mApplicationFee = applicationFee;
    }

    public BigDecimal getIncludedTipAmount() {
        return mIncludedTipAmount;
    }

    public BigDecimal getApplicationFee() {
        return mApplicationFee;
    }
}
