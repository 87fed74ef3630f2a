/*
 * Read-only view of one transaction. It exposes several identifiers (its own, a custom one, a
 * group, a session and a referenced transaction), the amount and currency, type, mode, status with
 * status details and state, and capture and abort flags. It also gives nested detail objects for
 * processing, clearing, shopper, card, DCC, payment and refunds, plus customer and merchant
 * receipts and any MposError.
 */
package io.mpos.transactions;

import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.transactions.receipts.ClearingDetails;
import io.mpos.transactions.receipts.Receipt;

import java.math.BigDecimal;

public interface Transaction  {

	public String getIdentifier();

	public TransactionType getType();

	public BigDecimal getAmount();

	public Currency getCurrency();

	public TransactionStatus getStatus();

	public TransactionStatusDetails getStatusDetails();

	public TransactionMode getMode();

	public String getCustomIdentifier();

	public String getReferencedTransactionIdentifier();

	public String getSubject();

	public boolean canBeAborted();

	public MposError getError();

	public long getCreatedTimestamp();

	public ProcessingDetails getProcessingDetails();

	public ClearingDetails getClearingDetails();

	public ShopperDetails getShopperDetails();

	public CardDetails getCardDetails();

	public DccDetails getDccDetails();

	public PaymentDetails getPaymentDetails();

	public TransactionDetails getDetails();

	public TransactionState getState();

	public String getGroupIdentifier();

	public String getStatementDescriptor();

	public boolean isCaptured();

	public RefundDetails getRefundDetails();

	public Receipt getCustomerReceipt();

	public Receipt getMerchantReceipt();

	public String getSessionIdentifier();

}
