// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.transactions;

import io.mpos.transactions.Currency;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;

/**
 * A refund made on a transaction, as listed in its refund details.
 */
public class DefaultRefundTransaction {

    private String mIdentifier;
    private TransactionType mType;
    private RefundTransactionCode mCode;
    private TransactionStatus mStatus;
    private BigDecimal mAmount;
    private Currency mCurrency;

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public void setType(TransactionType type) {
        mType = type;
    }

    public void setCode(RefundTransactionCode code) {
        mCode = code;
    }

    public void setStatus(TransactionStatus status) {
        mStatus = status;
    }

    public void setAmount(BigDecimal amount) {
        mAmount = amount;
    }

    public void setCurrency(Currency currency) {
        mCurrency = currency;
    }

    @Override
    public String toString() {
        return "RefundTransaction{identifier=" + mIdentifier + ", type=" + mType + ", code=" + mCode + ", status=" + mStatus + ", amount=" + mAmount + " " + mCurrency + "}";
    }
}
