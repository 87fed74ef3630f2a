/*
 * Wraps a card-reader payment SDK (io.mpos) transaction and passes its events on to registered
 * Callback listeners. initialize must run first: it creates the TransactionProvider and the
 * Bluetooth accessory parameters that startTransaction and sendReceipt use. startTransaction
 * builds the charge, metadata and optional tipping step, and keeps its inputs so retryTransaction
 * can repeat them. The SDK then calls the overridden listener methods, which update the shared
 * current-transaction and awaiting-flag fields and notify every callback. The UI replies through
 * continueWithSignature or abortTransaction, and finishPayment reports the final transaction.
 */
package com.belroNex.Util.payment.stripe;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.DriverMC.BuildConfig;

import io.mpos.Mpos;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactionprovider.BaseTransactionProcessListener;
import io.mpos.transactionprovider.SendReceiptListener;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactionprovider.processparameters.steps.tipping.TippingProcessStepParameters;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * One instance is both the transaction-process listener and the receipt listener, so every SDK
 * event for the process it started comes back here.
 */
public class PaymentManager extends BaseTransactionProcessListener
		implements SendReceiptListener {
	private static final String TAG = PaymentManager.class.getSimpleName();

	/**
	 * Null until initialize runs; startTransaction and sendReceipt dereference it.
	 */
	private TransactionProvider mTransactionProvider;
	/**
	 * Set by startTransaction; abortTransaction and continueWithSignature dereference it, so they
	 * need a started transaction, while paymentCanBeAborted checks for null.
	 */
	private TransactionProcess mCurrentTransactionProcess;
	private TransactionProcessDetails mTransactionProcessDetails;
	/**
	 * Reset to null at each start, then set by onRegistered or by the first onStatusChanged that
	 * carries a non-null transaction.
	 */
	private Transaction mCurrentTransaction;
	private AccessoryParameters mAccessoryParameters;
	/**
	 * While true, status updates are not forwarded to callbacks, so the signature step is not
	 * overwritten; continueWithSignature, abortTransaction and onCompleted clear it.
	 */
	private boolean mAwaitingSignature;
	private boolean mAwaitingCreditDebitSelection;
	private List<Callback> mCallbacks;
	/**
	 * A random UUID with its dashes removed (36 characters become 32), handed to callbacks in
	 * onCompleted and onFinish.
	 */
	private String mCurrentTransactionUUID;
	/**
	 * Inputs of the last startTransaction, kept for retryTransaction; nulled by
	 * abortTransaction(true) and by onFinish when a transaction exists.
	 */
	private TransactionData mCuurentTransactionData;

	public PaymentManager() {
		super();
		mCallbacks = new LinkedList<Callback>();
	}

	/**
	 * Drops every listener but keeps the provider and process, so the manager can still be used.
	 */
	public void destroy() {
		if (mCallbacks != null) {
			mCallbacks.clear();
		}
		mCallbacks = new LinkedList<Callback>();
	}

	private ProviderMode getProviderMode() {
		return BuildConfig.PayworksProvider;
	}

	private AccessoryParameters getAccessory() {
		return new AccessoryParameters.Builder(
				AccessoryFamily.MIURA_MPI).bluetooth().build();
	}

	/**
	 * Returns this for chaining; the provider mode comes from the build configuration.
	 */
	public PaymentManager initialize(Context context, String username,
			String password) {
		mTransactionProvider = Mpos.createTransactionProvider(context,
				getProviderMode(), username, password);

		mAccessoryParameters = getAccessory();
		return this;
	}

	/**
	 * Needs mCurrentTransaction to be set, that is, onRegistered must have run; the result arrives
	 * through onCompleted(String, MposError).
	 */
	public void sendReceipt(String address) {
		mTransactionProvider.getTransactionModule()
				.sendCustomerReceiptForTransaction(
						mCurrentTransaction.getIdentifier(), address, this);
	}

	@Override
	public void onCompleted(String identifier, MposError mposError) {
		// A null error becomes a null info string, which callbacks read as success.
		onReceiptCompleted(mposError != null ? mposError.getInfo() : null);
	}

	private void onReceiptCompleted(final String errorInfo) {
		for (Callback callback : mCallbacks) {
			if (callback != null) {
				callback.onReceiptCompleted(errorInfo);
			}
		}
	}

	/**
	 * The fare is the charge and the tip is sent as the application fee; currency is resolved with
	 * Currency.valueOf, so it must name a Currency constant.
	 */
	public void startTransaction(BigDecimal fare, BigDecimal tip,
			int requestID, String orderId, String currency, String driverRef,
			String vehicleRef, boolean captureTip) {

		mCuurentTransactionData = new TransactionData(fare, tip, requestID,
				orderId, currency, driverRef, vehicleRef, captureTip);
		// Cleared so onStatusChanged, which fills it only when null, does not keep a transaction
		// from the previous run.
		mCurrentTransaction = null;

		TippingProcessStepParameters tippingStep = null;
		TransactionProcessParameters transParms = null;
		HashMap<String, String> metaData = new HashMap<String, String>();
		metaData.put("source", "DriverApp");

		mCurrentTransactionUUID = UUID.randomUUID().toString().replace("-", "");
		metaData.put("transaction_uuid", mCurrentTransactionUUID);
		metaData.put("driver_ref", driverRef);
		metaData.put("vehicle_ref", vehicleRef);
		// The request ID is sent as text, e.g. 42 becomes "42".
		metaData.put("booking_ref", Integer.toString(requestID));

		// When false, transParms stays null and no tipping step is passed to the provider.
		if (captureTip) {
			tippingStep = new TippingProcessStepParameters.Builder()
					.askForTipAmount().showConfirmationScreen(true)
					.numberFormat(6, 2).build();

			transParms = new TransactionProcessParameters.Builder().addStep(
					tippingStep).build();
		}

		TransactionParameters transactionParameters = new TransactionParameters.Builder()
				.charge(fare, Currency.valueOf(currency))
				.subject("Taxi Journey").customIdentifier(orderId)
				.applicationFee(tip).metadata(metaData).build();

		mCurrentTransactionProcess = mTransactionProvider.startTransaction(
				transactionParameters, mAccessoryParameters, transParms, this);

	}

	/**
	 * With clearTransaction false the stored inputs survive, so retryTransaction can restart; the
	 * return value is the process's answer to requestAbort.
	 */
	public boolean abortTransaction(boolean clearTransaction) {
		if (clearTransaction) {
			mCuurentTransactionData = null;
		}
		mAwaitingSignature = false;
		mAwaitingCreditDebitSelection = false;
		return mCurrentTransactionProcess.requestAbort();
	}

	/**
	 * The flag is cleared before continuing, so later status updates reach callbacks again.
	 */
	public void continueWithSignature(Bitmap signature,
			boolean customerDidSign) {
		mAwaitingSignature = false;
		mCurrentTransactionProcess.continueWithCustomerSignature(signature,
				customerDidSign);
	}

	/**
	 * Returns false before any transaction has started, instead of dereferencing a null process.
	 */
	public boolean paymentCanBeAborted() {
		return mCurrentTransactionProcess != null
				&& mCurrentTransactionProcess.canBeAborted();
	}

	@Override
	public void onRegistered(TransactionProcess process, Transaction transaction) {
		Log.d(TAG, "onRegistered");

		mCurrentTransaction = transaction;
	}

	@Override
	public void onApplicationSelectionRequired(TransactionProcess process,
			Transaction transaction, List<ApplicationInformation> applications) {

	}

	/**
	 * The flag is set before notifying, so status changes during signature capture are held back.
	 */
	@Override
	public void onCustomerSignatureRequired(TransactionProcess process,
			Transaction transaction) {
		mAwaitingSignature = true;
		onSignatureRequired();
	}

	/**
	 * Uses mCurrentTransaction rather than the listener argument, so it relies on that field
	 * having been set.
	 */
	private void onSignatureRequired() {
		for (Callback callback : mCallbacks) {
			if (callback != null) {
				callback.onSignatureRequired(
						getFormattedAmount(mCurrentTransaction),
						mCurrentTransaction.getPaymentDetails().getScheme());
			}
		}
	}

	/**
	 * Every identity check is answered with false, without asking any callback.
	 */
	@Override
	public void onCustomerVerificationRequired(TransactionProcess process,
			Transaction transaction) {
		mCurrentTransactionProcess.continueWithCustomerIdentityVerified(false);
	}

	@Override
	public void onCreditDebitSelectionRequired(TransactionProcess process,
			Transaction transaction) {
		mAwaitingCreditDebitSelection = true;
		onCreditDebitSelectionRequired();
	}

	private void onCreditDebitSelectionRequired() {
		for (Callback callback : mCallbacks) {
			if (callback != null) {
				callback.onCreditDebitSelectionRequired();
			}
		}
	}

	/**
	 * Stores the details, fills in the transaction if onRegistered has not, then forwards the
	 * amount, information text, state and abortability.
	 */
	@Override
	public void onStatusChanged(TransactionProcess process,
			Transaction transaction,
			TransactionProcessDetails transactionProcessDetails) {
		Log.d(TAG, "onStatusChanged details=" + transactionProcessDetails);
		mTransactionProcessDetails = transactionProcessDetails;

		if (mCurrentTransaction == null && transaction != null) {
			mCurrentTransaction = transaction;
		}

		onStatusChanged(getFormattedAmount(transaction),
				getStateText(transactionProcessDetails),
				transactionProcessDetails.getState(),
				transactionProcessDetails.getStateDetails(),
				paymentCanBeAborted());
	}

	private void onStatusChanged(final String amount, final String state,
			final TransactionProcessDetailsState stateCode,
			final TransactionProcessDetailsStateDetails stateDetails,
			final boolean abortable) {
		for (Callback callback : mCallbacks) {
			if (callback != null && !mAwaitingSignature) {
				callback.onStatusChanged(amount, state, stateCode,
						stateDetails, abortable);
			}
		}
	}

	/**
	 * E.g. symbol "£" and amount 12.5 give "£12.50"; String.format uses the default locale, which
	 * decides the decimal separator.
	 */
	public String getFormattedAmount(Transaction transaction) {
		if (transaction == null) {
			return "";
		}

		return String.format(
				"%s%.2f",
				ClientConfig.getInstance().getCurrencySymbol(),
				transaction.getAmount().doubleValue());
	}

	/**
	 * Joins the trimmed information lines with newlines and trims the result, e.g. {" Insert card
	 * ", "PIN "} gives "Insert card\nPIN"; null information gives "".
	 */
	private String getStateText(TransactionProcessDetails details) {
		System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		System.out.println("PAYWORKS TRANSACTION DETAILS");
		System.out.println(details.toString());
		System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

		if (details.getInformation() == null) {
			return "";
		}

		String info = "";
		for (String line : details.getInformation()) {
			info += line.trim() + "\n";
		}
		return info.trim();
	}

	@Override
	public void onCompleted(TransactionProcess process,
			Transaction transaction,
			TransactionProcessDetails transactionProcessDetails) {

		Log.d(TAG, "onCompleted details=" + transactionProcessDetails);
		mTransactionProcessDetails = transactionProcessDetails;
		mAwaitingSignature = false;
		MposError error = getError(transaction, transactionProcessDetails);
		String errorData = null;
		if (error != null) {
			// A two-line information text is preferred as the error message.
			if (transactionProcessDetails != null
					&& transactionProcessDetails.getInformation() != null
					&& transactionProcessDetails.getInformation().length == 2) {
				errorData = getStateText(transactionProcessDetails);
			}
			// Otherwise, or if that text is empty, the SDK error's own info is used.
			if (errorData == null || errorData.length() == 0) {
				errorData = error.getInfo().trim();
			}
		}
		// errorData stays null on success; refundable is true unless the state is NOT_REFUNDABLE.
		onCompleted(
				transaction,
				errorData,
				transactionProcessDetails.getState() != TransactionProcessDetailsState.NOT_REFUNDABLE);

	}

	private void onCompleted(final Transaction transaction,
			final String errorData, final boolean refundable) {

		for (Callback callback : mCallbacks) {
			if (callback != null) {
				callback.onCompleted(mCurrentTransactionUUID, transaction,
						errorData, refundable);
			}
		}
	}

	/**
	 * Returns the details' error, but replaces it with TRANSACTION_ABORTED when there is neither a
	 * transaction nor an error, or when the transaction status or process state is ABORTED.
	 */
	private MposError getError(Transaction t,
			TransactionProcessDetails transactionProcessDetails) {

		MposError error = transactionProcessDetails.getError();

		if ((t == null && error == null)
				|| (t != null && t.getStatus() == TransactionStatus.ABORTED)
				|| (transactionProcessDetails != null && transactionProcessDetails
						.getState() == TransactionProcessDetailsState.ABORTED)) {
			error = new DefaultMposError(ErrorType.TRANSACTION_ABORTED);
		}
		return error;
	}

	/**
	 * A callback already in the list (by equals) is not added again; null entries are skipped when
	 * notifying.
	 */
	public void addCallback(Callback callback) {
		if (!mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public void removeCallback(Callback callback) {
		if (mCallbacks.contains(callback)) {
			mCallbacks.remove(callback);
		}
	}

	/**
	 * Needs stored inputs from an earlier start; each retry gets a new transaction UUID.
	 */
	public void retryTransaction() {
		startTransaction(mCuurentTransactionData.getPrice(),
				mCuurentTransactionData.getApplicationFee(),
				mCuurentTransactionData.getRequestID(),
				mCuurentTransactionData.getOrderId(),
				mCuurentTransactionData.getCurrency(),
				mCuurentTransactionData.getDriverRef(),
				mCuurentTransactionData.getVehicleRef(),
				mCuurentTransactionData.getCaptureTip());

	}

	public void finishPayment() {
		onFinish(mCurrentTransactionUUID, mCurrentTransaction);
	}

	/**
	 * Stored inputs are kept when no transaction exists, so a retry is still possible.
	 */
	private void onFinish(final String transactionUuid, final Transaction t) {
		if (t != null) {
			mCuurentTransactionData = null;
		}
		for (Callback callback : mCallbacks) {
			if (callback != null) {
				callback.onFinish(mCurrentTransactionUUID, t);
			}
		}
	}

	/**
	 * Implemented by the UI to follow a payment from status updates through signature and
	 * credit/debit prompts to completion, receipt and finish.
	 */
	public interface Callback {

		void onCompleted(String transactionUuid, Transaction t, String error,
				boolean refundable);

		void onReceiptCompleted(String error);

		void onCreditDebitSelectionRequired();

		void onSignatureRequired(String displayAmount, PaymentDetailsScheme scheme);

		void onStatusChanged(String amount, String state,
				TransactionProcessDetailsState stateCode,
				TransactionProcessDetailsStateDetails stateDetails,
				boolean abortable);

		void onFinish(String transactionUuid, Transaction t);
	}

	/**
	 * Snapshot of the arguments of one startTransaction call, read only by retryTransaction.
	 */
	private class TransactionData {

		private final int mRequestID;
		private final BigDecimal mPrice;
		private final BigDecimal mApplicationFee;
		private final String mOrderId;
		private final String mCurrency;
		private final String mDriverRef;
		private final String mVehicleRef;
		private final boolean mCaptureTip;

		public TransactionData(BigDecimal price, BigDecimal tip, int requestID,
				String orderId, String currency, String driverRef,
				String vehicleRef, boolean captureTip) {
			super();
			this.mPrice = price;
			this.mApplicationFee = tip;
			this.mOrderId = orderId;
			this.mCurrency = currency;
			this.mDriverRef = driverRef;
			this.mVehicleRef = vehicleRef;
			this.mCaptureTip = captureTip;
			this.mRequestID = requestID;
		}

		public BigDecimal getPrice() {
			return mPrice;
		}

		public BigDecimal getApplicationFee() {
			return mApplicationFee;
		}

		public String getOrderId() {
			return mOrderId;
		}

		public String getCurrency() {
			return mCurrency;
		}

		public String getDriverRef() {
			return mDriverRef;
		}

		public String getVehicleRef() {
			return mVehicleRef;
		}

		public boolean getCaptureTip() {
			return mCaptureTip;
		}

		public int getRequestID() {
			return mRequestID;
		}
	}
}
