// Stand-in for the card-payment SDK (io.mpos; its card reader and payment back end are a simulated device and payment service), written from its callers.
package io.mpos.shared.transactions;

import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.transactions.CardDetails;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DccDetails;
import io.mpos.transactions.ProcessingDetails;
import io.mpos.transactions.RefundDetails;
import io.mpos.transactions.ShopperDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionDetails;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetails;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.receipts.ClearingDetails;
import io.mpos.transactions.receipts.Receipt;

import java.math.BigDecimal;

/**
 * A transaction as the provider keeps it; the payment service and the card reader fill it in as
 * it goes. The created timestamp is in milliseconds since 1970.
 */
public class DefaultTransaction implements Transaction {

    private final String mCustomIdentifier;
    private final TransactionType mType;
    private final BigDecimal mAmount;
    private final Currency mCurrency;
    private final TransactionMode mMode;
    private final String mSubject;
    private final TransactionDetails mDetails;
    private final DefaultPaymentDetails mPaymentDetails;
    private final DefaultDccDetails mDccDetails = new DefaultDccDetails();
    private final TransactionStatusDetails mStatusDetails = new TransactionStatusDetails();
    private final long mCreatedTimestamp = System.currentTimeMillis();

    private volatile String mIdentifier;
    private volatile String mReferencedTransactionIdentifier;
    private volatile TransactionStatus mStatus = TransactionStatus.UNKNOWN;
    private volatile TransactionState mState = TransactionState.IDLE;
    private volatile MposError mError;
    private volatile boolean mCaptured;
    private volatile TransactionExecuteRoute mExecuteRoute;
    private volatile ProcessingDetails mProcessingDetails;
    private volatile ClearingDetails mClearingDetails;
    private volatile CardDetails mCardDetails;
    private volatile RefundDetails mRefundDetails;
    private volatile Receipt mCustomerReceipt;
    private volatile Receipt mMerchantReceipt;

    public DefaultTransaction(String identifier, TransactionType type, BigDecimal amount, Currency currency, TransactionMode mode,
                              String subject, String customIdentifier, TransactionDetails details, DefaultPaymentDetails paymentDetails) {
        mIdentifier = identifier;
        mType = type;
        mAmount = amount;
        mCurrency = currency;
        mMode = mode;
        mSubject = subject;
        mCustomIdentifier = customIdentifier;
        mDetails = details;
        mPaymentDetails = paymentDetails;
    }

    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    @Override
    public TransactionType getType() {
        return mType;
    }

    @Override
    public BigDecimal getAmount() {
        return mAmount;
    }

    @Override
    public Currency getCurrency() {
        return mCurrency;
    }

    @Override
    public TransactionStatus getStatus() {
        return mStatus;
    }

    public void setStatus(TransactionStatus status) {
        mStatus = status;
    }

    @Override
    public TransactionStatusDetails getStatusDetails() {
        return mStatusDetails;
    }

    @Override
    public TransactionMode getMode() {
        return mMode;
    }

    @Override
    public String getCustomIdentifier() {
        return mCustomIdentifier;
    }

    @Override
    public String getReferencedTransactionIdentifier() {
        return mReferencedTransactionIdentifier;
    }

    public void setReferencedTransactionIdentifier(String referencedTransactionIdentifier) {
        mReferencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    /**
     * Only while the card reader waits for the card or for a selection.
     */
    @Override
    public boolean canBeAborted() {
        switch (mState) {
            case IDLE:
            case AWAITING_CARD:
            case AWAITING_APPLICATION_SELECTION:
            case AWAITING_CREDIT_DEBIT_SELECTION:
                return true;
            default:
                return false;
        }
    }

    @Override
    public MposError getError() {
        return mError;
    }

    public void setError(MposError error) {
        mError = error;
    }

    @Override
    public long getCreatedTimestamp() {
        return mCreatedTimestamp;
    }

    @Override
    public ProcessingDetails getProcessingDetails() {
        return mProcessingDetails;
    }

    public void setProcessingDetails(ProcessingDetails processingDetails) {
        mProcessingDetails = processingDetails;
    }

    @Override
    public ClearingDetails getClearingDetails() {
        return mClearingDetails;
    }

    public void setClearingDetails(ClearingDetails clearingDetails) {
        mClearingDetails = clearingDetails;
    }

    /**
     * The stand-in card reader collects no shopper details.
     */
    @Override
    public ShopperDetails getShopperDetails() {
        return null;
    }

    @Override
    public CardDetails getCardDetails() {
        return mCardDetails;
    }

    public void setCardDetails(CardDetails cardDetails) {
        mCardDetails = cardDetails;
    }

    @Override
    public DccDetails getDccDetails() {
        return mDccDetails;
    }

    @Override
    public PaymentDetails getPaymentDetails() {
        return mPaymentDetails;
    }

    @Override
    public TransactionDetails getDetails() {
        return mDetails;
    }

    @Override
    public TransactionState getState() {
        return mState;
    }

    public void setState(TransactionState state) {
        mState = state;
    }

    /**
     * The stand-in payment service puts transactions in no group.
     */
    @Override
    public String getGroupIdentifier() {
        return null;
    }

    /**
     * The stand-in payment service sets no statement descriptor.
     */
    @Override
    public String getStatementDescriptor() {
        return null;
    }

    @Override
    public boolean isCaptured() {
        return mCaptured;
    }

    public void setCaptured(boolean captured) {
        mCaptured = captured;
    }

    /**
     * Charges of this SDK are captured when they are finalized.
     */
    public boolean isAutoCapture() {
        return true;
    }

    public void setExecuteRoute(TransactionExecuteRoute executeRoute) {
        mExecuteRoute = executeRoute;
    }

    @Override
    public RefundDetails getRefundDetails() {
        return mRefundDetails;
    }

    public void setRefundDetails(RefundDetails refundDetails) {
        mRefundDetails = refundDetails;
    }

    @Override
    public Receipt getCustomerReceipt() {
        return mCustomerReceipt;
    }

    public void setCustomerReceipt(Receipt customerReceipt) {
        mCustomerReceipt = customerReceipt;
    }

    @Override
    public Receipt getMerchantReceipt() {
        return mMerchantReceipt;
    }

    public void setMerchantReceipt(Receipt merchantReceipt) {
        mMerchantReceipt = merchantReceipt;
    }

    /**
     * Transactions of this provider are registered by the SDK, not from a session.
     */
    @Override
    public String getSessionIdentifier() {
        return null;
    }

    @Override
    public String toString() {
        return "DefaultTransaction{identifier=" + mIdentifier + ", type=" + mType + ", amount=" + mAmount + " " + mCurrency
                + ", status=" + mStatus + ", state=" + mState + ", executeRoute=" + mExecuteRoute + "}";
    }
}
