package com.belroNex.Views;

import android.location.Location;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.Payment;
import com.belroNex.API.Entities.Transaction;
import com.belroNex.API.Entities.Type;
import com.belroNex.API.ResponseRunnable;
import com.belroNex.Driver.IGPSRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterError;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PIM.belroNexPaymentRunnable;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.domain.payment.PaymentDetail;
import com.belroNex.domain.payment.TransactionResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActiveBookingView extends belroNexBaseView implements IMeterListener, belroNexPaymentRunnable
{
	private static final String TAG;

	belroNexActivity.ShowBookingForm mData;

	private Button mTotalSignatureButton;
	private Button mTotalCreditcardButton;

	private Type mSelectedPrepaidType;
	private int mDefaultPassengers;
	
	AtomicBoolean mPaymantSelector = new AtomicBoolean(false);
	private List<Transaction> mTransactions = new ArrayList<Transaction>();
	private double mTotalPaid;
	private TransactionResult mSavedTransaction;
	private AtomicBoolean mPriceInitialized = new AtomicBoolean(false);
	private Handler mGPSHandler;
	private Booking mBooking = null;
	
	private void startTransaction(final Type item, final boolean check, final boolean bypassRules, final TransactionResult prepaid)
	{
		// The callback reaches the view through mParent instead of capturing it, so a pending
		// calculation does not hold the view itself.
		calculatePaymentDetail(new WeakObjectRunnable<ActiveBookingView, PaymentDetail>(this)
		{
			@Override
			public void run(PaymentDetail data)
			{
				mParent.get().startTransactionInternal(data, item, check, bypassRules, prepaid);
			}
		});
	}

	private void startTransactionInternal(final PaymentDetail paymentDetail, final Type item, final boolean check, final boolean bypassRules, final TransactionResult prepaid)
	{
		Service().runOnUiThread( new WeakRunnable<ActiveBookingView>(this)
		{
			@Override
			public void run()
			{
				// UI thread: show the transaction screen
				showMeterNotifier(true);
				// paymentDetail travels as the runnable's data so the response is handled with the
				// same detail the screen was opened with.
				Service().showMJMTransactionView(mBooking.getPermId(), paymentDetail.getTotal(), paymentDetail.getPaid(), item, check, prepaid, mDefaultPassengers,
						new WeakObjectRunnable<ActiveBookingView, TransactionResult[]>(this.mParent.get(), paymentDetail)
						{
							
							@Override
							public void run(TransactionResult[] result)
							{
								mParent.get().transactionResponse(result, (PaymentDetail) this.mData, check, bypassRules);
							}
						});			
			}
		});
	}

	private void transactionResponse(TransactionResult[] result, PaymentDetail trxDetail, boolean check, final boolean bypassRules)
	{
	    // A null result means the transaction screen returned nothing: hide the notifier, drop any
	    // saved prepaid result and the selected prepaid type, then go back.
	    if (result == null)
	    {
	        showMeterNotifier(false);
	        savePrepaid(null);
            mSelectedPrepaidType = null;
            onBackPressed();
	        
	        return;
	    }
	    
		// In check mode only the first result is kept, as prepaid card information, and nothing is
		// added to mTotalPaid.
		if(check)
		{
			// Prepaid card information
			showMeterNotifier(false);
			savePrepaid(result[0]);
		} else
		{					
			// Passenger count keeps the largest value seen; paid amounts are summed, so results
			// paying 10.00 and 5.50 add 15.50 to mTotalPaid.
			for(TransactionResult event : result)
			{
				mDefaultPassengers = Math.max(mDefaultPassengers, event.getPassengers());
				mTotalPaid += event.getPaidAmount();
			}
			
			// The payment detail is recalculated before deciding what comes next, so the remainder
			// check uses a fresh grand total.
			updateTransactions(new WeakObjectRunnable<ActiveBookingView, PaymentDetail>(this)
			{
				@Override
				public void run(PaymentDetail data)
				{
					mParent.get().continueTransaction(data, bypassRules);
				}
			});
		}
	}

	private void continueTransaction(PaymentDetail data, final boolean bypassRules)
	{

        // Any positive remainder opens the payment type dialog, e.g. 20.00 - 15.50 = 4.50; zero or
        // overpayment goes straight to cash processing.
        if (data.getGrandTotal() - mTotalPaid > 0.0)
        {
            showMeterNotifier(false);
            showChoosePaymentTypeDialog(bypassRules);
        } else
        {
            processCashPayment(bypassRules);
        }
	}

	private void updateTransactions(final ObjectRunnable<PaymentDetail> callback)
	{
		// Marks the price as not initialized until the new payment detail arrives.
		mPriceInitialized.set(false);
		calculatePaymentDetail(new WeakObjectRunnable<ActiveBookingView, PaymentDetail>(this, callback)
		{
			@Override
			public void run(PaymentDetail data)
			{
				// A null callback is allowed; the recalculation then runs with no follow-up.
				if (mData != null) ((ObjectRunnable<PaymentDetail>) mData).run(data);
			}
		});
	}

	private void savePrepaid(TransactionResult prepaid)
	{
		mSavedTransaction = prepaid;
	}

	private void enableFinishButtons(final boolean enable)
	{
		// The flag is boxed into the runnable's data and read back as a Boolean; button state
		// changes run on the UI thread.
		Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this, enable)
		{
			@Override
			public void run()
			{
				// UI thread
				mParent.get().enableFinishButtonsInternal(((Boolean)mData).booleanValue());
			}
		});

	}
	
	
	private void enableFinishButtonsInternal(boolean enable)
	{
		mTotalCreditcardButton.setEnabled(enable);
		mTotalSignatureButton.setEnabled(enable);
	}
	
	public static interface ICompleteButtonEnable
	{
		public void enableCompleteButton(boolean enable);
	}

	public void addTransaction(Transaction transaction)
	{
		mTransactions.add(transaction);
		
		// Failed transactions are still recorded, but only successful ones count toward
		// mTotalPaid.
		if (transaction.isSuccesfull())
		{
			mTotalPaid += transaction.getAmout();
		}
	}

	private void ensurePaymentTypeSelectorEnabled()
	{
		// The payment type view is re-enabled only while the selector flag is set.
		if (mPaymantSelector.get())
		{
			Service().enableActiveBookingPaymentTypeView();
		}
	}

	// IMeterListener
	@Override
	public void meterRunningData(belroNexMeterData data)
	{

	}

	// IMeterListener
	@Override
	public void error(belroNexMeterError error)
	{

	}

	// IMeterListener
	@Override
	public int getPrioriy()
	{
		return 2;
	}

	private static class HintTextChangedListener implements TextWatcher
	{

		private final TextView mHintView;

		public HintTextChangedListener(TextView hint)
		{
			mHintView = hint;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// The hint shows only while there is text; INVISIBLE keeps its layout space when
			// hidden.
			if (mHintView != null) mHintView.setVisibility((s.length() > 0) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	static class ETASoundThread extends Thread
	{
		WeakReference<ActiveBookingView> mView;
		public ETASoundThread(ActiveBookingView view)
		{
			mView = new WeakReference<ActiveBookingView>(view);
		}
		
		@Override
		public void run()
		{
			// The sound plays only if the view is still alive; otherwise the thread ends without
			// clearing its reference.
			if (mView != null && mView.get() != null) mView.get().playETASound();
			else return;
			
			clear();
		}

		public void clear()
		{
			if (mView != null) mView.clear();
			
			mView = null;
		}
	}
	
	static class PaymentCall
	{
		public PaymentCall(byte[] signature, String email, double tip, double surchage, double commisionpercentage, String ccNumber,
									int account_id, int accountcard_id, String cardName, String cardExpirationMonth, String cardExpirationYear, String ccv,
									String ccTrack2, long paymentDate,boolean sendMail, boolean bypassRules, boolean latePayment, int driverRating,String phone,ResponseRunnable<Payment> callback, Class<?> from)
		{
			this.signature = signature;
			this.ccNumber = ccNumber;
			this.account_id = account_id;
			this.accountcard_id = accountcard_id;
			this.ownername = cardName;
			this.expirationMonth = cardExpirationMonth;
			this.expirationYear = cardExpirationYear;
			this.cvv = ccv;
			this.cardData = ccTrack2;
			this.responseCallback = callback;
			this.from = from;
			this.email = email;
			this.tip = tip;
			this.surchage = surchage;
			this.commision = commisionpercentage;
			this.paymentDate = paymentDate;
			this.Print = sendMail;
			this.BypassRules = bypassRules;
			this.LatePayment = latePayment;
			this.DriverRating = driverRating;
			this.Phone = phone;
		}
		byte[] signature;
		String ccNumber;
		int account_id;
		int accountcard_id;
		String ownername;
		String expirationMonth;
		String expirationYear;
		String cardData;
		String cvv;
		ResponseRunnable<Payment> responseCallback;
		Class<?> from;
		APIResponse<Payment> response;
		String email;
		double tip;
		double surchage;
		double commision;
		public boolean Print;
		boolean BypassRules;
		public Booking Booking;
		public long paymentDate;
		public boolean LatePayment;
		public int DriverRating;
		public String Phone;
		public boolean SegmentEnded;
		
		@Override
		protected void finalize() throws Throwable
		{
			// Clears the card fields when the object is finalized, in case clear was never called.
			clear();
			super.finalize();
		}
		
		/**
		 * Drops card, signature, contact and callback data; account ids, commission, flags and
		 * Booking keep their values.
		 */
		public void clear()
		{
			this.signature = null;
			this.ccNumber = null;
			this.ownername = null;
			this.expirationMonth = null;
			this.expirationYear = null;
			this.cvv = null;
			this.cardData = null;
			this.responseCallback = null;
			this.from = null;
			this.response = null;
			this.email = null;
			this.tip = 0;
			this.surchage = 0;
			this.paymentDate = 0;
			this.response = null;
			DriverRating = 0;
			this.Phone = null;
		}
	}

	static class CreatePayment
	{
		public CreatePayment(String type, String referrerId, boolean bypassRules, Runnable callback)
		{
			this.type = type;
			this.callback = callback;
			this.referrerId = referrerId;
			this.bypassRules = bypassRules;
		}

		String type;
		String referrerId;
		boolean bypassRules;
		Runnable callback;
		
		public void clear()
		{
			type = null;
			callback = null;
			referrerId = null;
		}
	}
	
	static class GPSRunnable implements IGPSRunnable
	{
		private WeakReference<ActiveBookingView> mView;

		public GPSRunnable(ActiveBookingView view)
		{
			mView = new WeakReference<ActiveBookingView>(view);
		}


		@Override
		public void locationChanged(final Location location)
		{
			// Post the location to the view's GPS handler
			Log.w(TAG, "New location active booking.");
			// The location is handled on the view's GPS handler thread, not the caller's; it is
			// ignored once the view is gone.
			if (mView.get() != null) mView.get().mGPSHandler.post(new WeakRunnable<ActiveBookingView>(mView.get(), location)
			{
				@Override
				public void run()
				{
					mParent.get().processLocation((Location)mData);
				}
			});			
		}

		@Override
		public void onAvailable()
		{
			
		}

		@Override
		public void onUnavailable()
		{
			
		}

		@Override
		public void rawLocationChanged(Location location)
		{
		}
		
		public void clear()
		{
			// A second call does nothing, since mView is already null.
			if (mView != null) mView.clear();
			mView = null;
		}
	}

}
