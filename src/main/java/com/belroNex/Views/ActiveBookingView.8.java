package com.belroNex.Views;
import android.content.DialogInterface;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Payment;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Transaction;
import com.belroNex.API.Entities.enums.PaymentStatus;
import com.belroNex.API.PaymentType;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Data.belroNexDatabase;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Meter.data.ExtraCharge;
import com.belroNex.Util.DistanceCalculator;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.PIM.belroNexPaymentRunnable;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.mMath;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.belroNexAlertDialog;
import com.belroNex.domain.booking.model.BookingStatus;
import com.belroNex.domain.meter.MeterData;
import com.belroNex.domain.meter.PaymentCapture;
import com.belroNex.domain.payment.FareSource;
import com.belroNex.domain.payment.PaymentDetail;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveBookingView extends belroNexBaseView implements IMeterListener, belroNexPaymentRunnable {

	private FareCalculator mCalculator;
	private DistanceCalculator mDistanceCalculator;
	private ExtraCharge[] mExtraCharges;
	belroNexActivity.ShowBookingForm mData;
	private PaymentCapture mPaymentCaptureData;
	private int mDefaultPassengers;
	private double mTotalPaid;
	private AtomicBoolean mIsCompleting = new AtomicBoolean(false);
	private AtomicBoolean mIsCompleted = new AtomicBoolean(false);
	final Semaphore mPaymentWait = new Semaphore(0);
	private AtomicBoolean mPriceInitialized = new AtomicBoolean(false);
	private Booking mBooking = null;
	private String mComment = null;
	
	private <E extends belroNexBaseView> void processPaymentCallInternal(final PaymentCall data) {

		byte[] signature = data.signature;
		Booking booking = mBooking;

		if (booking == null || Service() == null) {
			Service().ensureActiveNotVisible(data.from, data != null && com.belroNex.API.Entities.Booking != null? com.belroNex.API.Entities.Booking.getID() : 0);
			return;
		}
		
		// Metered only when the booking enables the meter and a calculator exists.
		final boolean is_meter = ( (booking.getMeterEnabled() &&  mCalculator != null) ? true : false);

		// PPL
		int passengers = 0;
		// capture_input is false only for card payments when the client config has a card. In that
		// case the PPL setting comes from the card's booking config instead of the booking's.
		boolean capture_input = !(booking.getCurrentPaymentType().compareToIgnoreCase(PaymentType.CARD.getValue()) == 0 && ((ClientConfig.getInstance()).hasAnyCard()));
		// Passenger count precedence: metered count, then captured value, then the default.
		if((capture_input? booking.getConfig().getCapturePPL() : ((ClientConfig.getInstance()).getCard()).getBooking().getCapturePPL()) && is_meter && mCalculator.isMeterEnabled())
			passengers = mCalculator.getPassengers();
		else if(mPaymentCaptureData.hasPassengers())
			passengers = mPaymentCaptureData.getPassengers();
		else
			passengers = mDefaultPassengers;

		// SHARED
		if (booking.isShared() && !data.SegmentEnded) {
			// SHOW INITAL PAYMENT/REGISTER for SHARED RIDES
			finishSharedSegment(booking.getSegment(), passengers, java.util.UUID.randomUUID().toString().replace("-", ""), null, null,null, new WeakRunnable<ActiveBookingView>(ActiveBookingView.this, data) {
				@Override
				public void run() {
					PaymentCall data = (PaymentCall)this.mData;
					// SegmentEnded must be set before re-entering, so the second pass skips the
					// shared branch and goes on to build the payment instead of finishing the
					// segment again.
					data.SegmentEnded = true;
		    		processPaymentCall(data);
		    		return;
				}
			});
			// For shared rides, no payment is sent until the segment has been finished.
			return;
		}
		

		// FARE
		int trip = 0;
		if (is_meter) {
			trip = mMath.toInt(mCalculator.getPrice(booking.isShared()));
		} else {
			if(mPaymentCaptureData.hasFare())
				trip = mMath.toInt(mPaymentCaptureData.getFare());
		}
		// COST
		int cost = (is_meter ? mMath.toInt(mCalculator.getCost(booking.isShared())) : 0);

		// COMMISION
		int commission = 0;
		// A commission passed in the call takes precedence over the meter's.
		if(data.commision != 0)
			commission = mMath.toInt(data.commision);
		else if(is_meter)
			commission = mMath.toInt(mCalculator.getCommission(booking.isShared()));

		// EXTRAS
		int extras = getTotalExtras(is_meter);

		// TOLLS
		int tolls = 0;
		if (is_meter && mCalculator.isMeterEnabled())
			tolls = mMath.toInt(mCalculator.getTolls());
		else if (mPaymentCaptureData.hasToll())
			tolls = mMath.toInt(mPaymentCaptureData.getToll());

		// TIP
		int tip = 0;
		if (data.tip != 0) {
			tip = mMath.toInt(data.tip);
		} else if ((is_meter && mCalculator.isMeterEnabled()) || PushedConfig.getInstance().getPIM() != null) {
			// TIP
			if (mCalculator.getTip(booking.isShared()) > 0)
				tip = mMath.toInt(mCalculator.getTip(booking.isShared()));
		} 
		// Zero counts as "no tip", so a captured tip fills in whenever the call and meter give
		// none.
		if(tip == 0){
			if(mPaymentCaptureData.hasTip())
				tip = mMath.toInt(mPaymentCaptureData.getTip());
		}

		// SURCHARGE
		int surcharge = 0;
		// A surcharge passed in the call takes precedence over the calculator's.
		if (data.surchage != 0) {
			surcharge = mMath.toInt(data.surchage);
		} else if ((is_meter && mCalculator.isMeterEnabled()) || PushedConfig.getInstance().getPIM() != null) {
			surcharge = mMath.toInt(mCalculator.getSurcharge(booking.isShared()));
		}

		// VOUCHER
		String voucher = (booking.getConfig().getPaymentVoucher() == 2 ? mPaymentCaptureData.getVoucher() : null);

		// VOUCHER RECEIVED
		Boolean voucher_received = (booking.getConfig().getPaymentVoucher() == 1 ? mPaymentCaptureData.getVoucherReceived() :  null);

		int wait_time = 0, wait_time_before = 0;
		int wait_pricem = 0;
		int wait_costm = 0;

		// WAIT TIME
		wait_time = (is_meter ? mCalculator.getFinalWaitTime() : (mPaymentCaptureData.hasWaiting()? mPaymentCaptureData.getWaiting() : 0));				
		// WAIT TIME BEFORE
		wait_time_before = (is_meter ? mCalculator.getArrivedWaitTime() : 0);
		// WAIT TIME AFTER
		int wait_time_after = (is_meter ? mCalculator.getPOBWaitTime() : 0);
		
		// WAIT PRICE
		wait_pricem = (is_meter && mCalculator.shouldIncludeWaitPrice()
				? mMath.toInt(mCalculator.getPriceWaitCharge(mCalculator.getExcludeAfterPOBWaittimePrice(true)))
				: 0);
		// WAIT COST
		wait_costm = (is_meter && mCalculator.shouldIncludeWaitCost()
				? mMath.toInt(mCalculator.getCostWaitCharge(mCalculator.getExcludeAfterPOBWaittimeCost(true)))
				: 0);

		// MILEAGE - in meters
		int mileagem = 0;
		// Mileage in metres: meter first, then captured mileage converted from display units, then
		// GPS distance, else 0.
		if (is_meter)
			mileagem = mCalculator.getMeters(); 
		else if(mPaymentCaptureData.hasMileage())
			mileagem = (int)ClientConfig.getInstance().getDistanceMeters(mPaymentCaptureData.getMileage());
		else 
			mileagem = (mDistanceCalculator != null ? mDistanceCalculator.getMeters() : 0);
		
		// DISTANCE
		double distance = 0;
		if (is_meter)
			distance = mCalculator.getChargedDistance();
		else
			distance = mPaymentCaptureData.hasMileage() ? mPaymentCaptureData.getMileage() : mDistanceCalculator != null ? FareCalculator.toUnitDistance(mDistanceCalculator.getMeters()) : 0;
		
		// MILEAGE SOURCE
		int mileages = 0;
		// Source 2 marks driver-entered mileage. 0 is used for the GPS fallback.
		if (is_meter)
			mileages = mCalculator.getMeterSource();
		else
			mileages = mPaymentCaptureData.hasMileage() ? 2 : 0;

		// A hard meter reporting no mileage or distance falls back to GPS, and the source is reset
		// to 0.
		if (mCalculator.isMeter() && mileagem == 0) {
			// MILEAGE
			mileagem = (mDistanceCalculator != null ? mDistanceCalculator.getMeters() : 0);
			// MILEAGE SOURCE
			mileages = 0;
		}

		if (mCalculator.isMeter() && distance == 0) {
			// DISTANCE
			distance = mDistanceCalculator != null ? FareCalculator.toUnitDistance(mDistanceCalculator.getDistance()) : 0;
			// MILEAGE SOURCE
			mileages = 0;
		}


		// METER DATA
		String meterData = null;
		// Fare source is HardMeter for an external meter, SoftMeter for the in-app meter, Driver
		// otherwise.
		FareSource fare_source = FareSource.Driver;

		if (mCalculator.isMeter())
			fare_source = FareSource.HardMeter;
		else if (is_meter)
			fare_source = FareSource.SoftMeter;

		if (mCalculator.isMeter() || booking.getMeterBackgroundEnabled()) {
			MeterData d = mCalculator.getData();
			if (d != null) {
				meterData = d.toJSON();
				// When the hard meter produced no trip price or was not used, all money values
				// come from MeterData cents and the source becomes SoftMeter. Mileage and distance
				// are kept.
				if (mCalculator.isMeter() && (trip == 0 || !mCalculator.isMeterUsed())) {
					fare_source = FareSource.SoftMeter;
						trip = d.getPriceCents();
						cost = d.getCostCents();
						commission = d.getCommissionCents();
						extras = d.getExtrasCents();
						tolls = d.getTollCents();
						tip = d.getTipCents();
						surcharge = d.getSurchargeCents();
						wait_costm = d.getWaitingCostCents();
						wait_pricem = d.getWaitingPriceCents();
				}
			}
			
			byte[] s = mCalculator.getSignature(); 
			// A signature already on the call takes precedence. The calculator's only fills an
			// empty one.
			if (data.signature == null && s != null)
				data.signature = s;
		}

		// EMAIL
		String email = (data.email == null || data.email.length() <= 0 ? mPaymentCaptureData.getEmail(): data.email);

		// EXTRAS COMMENT
		String extras_comment = (is_meter ? mCalculator.getExtrasComment() : null);
				
		// BOOKING
		com.belroNex.API.Entities.Booking = booking;
				
		
		
		// ACCOUNT FIELDS
		String account_fields = "";
		// Only fields with a non-empty value are sent, as [{"key":..,"value":..}]. If the account
		// has no fields this stays "".
		if(booking.getAccount() != null && booking.getAccount().getFields() != null){
			JSONArray fields = new JSONArray();
			for(AccountField f : booking.getAccount().getFields()){
				if(f.getValue() != null && f.getValue().length() > 0){
					try {
						JSONObject field = new JSONObject();
						field.put("key", f.getKey());
						field.put("value", f.getValue());
						fields.put(field);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			account_fields = fields.toString();
		}
		
		//EXTRAS JSON
		String extras_json = ExtraCharge.getDetailedExtrasJSON(is_meter? mCalculator.getExtrasList(): mExtraCharges);
		
		//BOOKING EXTRAS JSON
		com.belroNex.API.Entities.Booking.setExtras(ExtraCharge.getBookingExtras(is_meter? mCalculator.getExtrasList(): mExtraCharges));
		com.belroNex.API.Entities.Booking.setDistance(mileagem);
		
		//PROCESS

		if(!mIsCompleting.compareAndSet(false, true) || Service().isBookingCompeleted(mBooking))
			return;
		
		int rating = data.DriverRating;
		// A rating of 0 means none was given, so the calculator's rating is used.
		if(rating == 0)
			rating = mCalculator.getDriverRating();
		Service().API().processPayment(
				booking.getPayment().getID(),
				trip,
				is_meter,
				fare_source,
				cost,
				commission,
				extras,
				extras_json,
				tolls,
				tip,
				surcharge,
				passengers,
				wait_time,
				wait_time_before,
				wait_time_after,
				wait_pricem,
				wait_costm,
				voucher,
				voucher_received,
				mileagem,
				distance,
				mileages,
				mComment,
				extras_comment,
				email,
				data.ccNumber,
				data.account_id,
				data.accountcard_id,
		        data.ownername,
		        data.expirationMonth,
		        data.expirationYear,
		        data.cvv,
		        data.cardData,
		        false,
		        data.LatePayment,
		        data.paymentDate,
		        account_fields,
		        booking.getReferrerId(), 
		        data.BypassRules,
		        meterData,
		        rating,
		        data.Phone,
		        R.string.loader_default_title,
		        new WeakResponseRunnable<Payment,ActiveBookingView>(ActiveBookingView.this, data) {
					@Override
					public void run(APIResponse<Payment> response) {
						PaymentCall data = (PaymentCall)this.mData;
						data.response = response;
						// The API answer is handled on the UI thread. Weak references keep the
						// pending call from holding this view.
						this.mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this.mParent.get(), data){
							public void run() {
								PaymentCall data = (PaymentCall)this.mData;
								APIResponse<Payment> response = data.response;
								mParent.get().processPaymentCallResponse(response, data);
							}
						});
					}
				}
			);
	}

	private void ensureTransactions(final Runnable runnable){
		
		// Price is marked uninitialised while the payment detail is recalculated.
		mPriceInitialized.set(false);
		calculatePaymentDetail(new WeakObjectRunnable<ActiveBookingView, PaymentDetail>(this) {
			public void run(final PaymentDetail paymentDetail) {
				
				final Transaction authTransaction = getAuthorizedTransaction();

				// An existing authorised transaction is cancelled first. Transactions are
				// processed after the cancel returns, or directly when there is none.
				if(authTransaction != null){
					cancelAuthorizedTransaction(authTransaction, new WeakObjectRunnable<ActiveBookingView, Transaction>(this.mParent.get()) {
						public void run(Transaction result) {
							mParent.get().processTransactions(runnable, paymentDetail);
						}
					});
				}else{
					mParent.get().processTransactions(runnable, paymentDetail);
				}
			}
		});
	}
	
	/**
	 * Saves the remainder as an extra transaction only when something was already paid and the
	 * grand total is higher. For example, a total of 25.00 with 20.00 paid saves 5.00. Otherwise
	 * the runnable runs at once.
	 */
	private void processTransactions(Runnable runnable, PaymentDetail paymentDetail) {
		//process transactions.
		if (mTotalPaid > 0 && paymentDetail.getGrandTotal()-mTotalPaid > 0) {
			saveLastTransaction(paymentDetail.getGrandTotal()-mTotalPaid, runnable);
		}else{
			if (runnable != null) {
				runnable.run();
			}
		}
	}

	private void saveLastTransaction(double amount, final Runnable runnable) {
		// Without a booking or service, the runnable still runs so the caller's flow continues
		// without the extra transaction.
		if(mBooking == null || Service() == null || Service().API() == null){
			if(runnable != null){ 
				runnable.run();
			}
			return;
		}
		final Transaction extra = new Transaction();
		extra.setAmount(amount);
		// The account id is attached only for invoice payments with an account.
		if(mBooking.getCurrentPaymentType().compareToIgnoreCase(PaymentType.INVOICE.getValue()) == 0 && mBooking.getAccount() != null)
			extra.setAccountId(mBooking.getAccount().getID());
		// Reference is a random UUID with its dashes removed, 32 hex characters.
		extra.setRef(java.util.UUID.randomUUID().toString().replace("-", ""));
		
		// REGISTER THE EXTRA TRANSACTION
					Service().API().saveTransaction(mBooking.getPermId(), extra, 0, new WeakResponseRunnable<Transaction,ActiveBookingView>(ActiveBookingView.this) {
						@Override
						public void run(APIResponse<Transaction> response) {
							// On failure the runnable is not run, so the caller's chain stops
							// here.
							if(response == null || !response.succeded()){
								//ERROR
								mParent.get().ensurePaymentTypeSelectorEnabled();
								mParent.get().Service().showError(response);
								return;
							}
														
							// This adds the amount the server confirmed, not the amount requested.
							mTotalPaid += response.getResponse().getAmout();
							if(runnable != null)
								runnable.run();
							
						}
					});
	}
	
	protected <E extends belroNexBaseView> void processPaymentCallResponse(APIResponse<Payment> response, final PaymentCall data) {
		// These run on every response, failed or not, so anything blocked on mPaymentWait (it
		// starts with zero permits) is released.
		mIsCompleted.set(true);
		mPaymentWait.release();
		enableFinishButtons(true);
		if(response == null || !response.succeded()){
			// Clearing the flag lets a later attempt get past the mIsCompleting gate before
			// processPayment.
			mIsCompleting.set(false);
			paymentProcessEnd(data);
			return;
		}

		// PIM MANAGER
		if (PIMManager.getInstance() != null)
			PIMManager.getInstance().onChangeState(belroNexMeterState.VACANT);

		// UPDATE BOOKING PAYMENT
		if (response.getResponse() != null && response.getResponse().getTotal() > 0 && com.belroNex.API.Entities.Booking != null)
			com.belroNex.API.Entities.Booking.setPayment(response.getResponse(), com.belroNex.API.Entities.Booking.getCurrentPaymentType(), com.belroNex.API.Entities.Booking.getReferrerId());

		// whether keep booking or not.
		if (com.belroNex.API.Entities.Booking != null) {
			// Only a PROCESSED payment closes the booking and stores it locally. Any other result
			// with a Phone keeps the booking open, hands the response to the caller and skips
			// printing.
			if(isCompleted(response)){
				com.belroNex.API.Entities.Booking.setCloseDate(response.getResponse().getPaymentDate());
				com.belroNex.API.Entities.Booking.setStatus(BookingStatus.COMPLETED.name().toUpperCase());
				if(mCalculator != null && mCalculator.isMeter() && mCalculator.getCurrentMeterData() != null){
					com.belroNex.API.Entities.Booking.setExternalTripId(mCalculator.getCurrentMeterData().ExternalTripId);
				}
				belroNexDatabase.getInstance().createBooking(com.belroNex.API.Entities.Booking);
			}
			else if(data.Phone != null){
				//KEEP BOOKING OPEN
				mIsCompleting.set(false);
				if(data.responseCallback != null)
					data.responseCallback.run(response);
				return;
			}
		}

		// Cleared before printing so the gate is open again once the flow ends.
		mIsCompleting.set(false);
		print(data.Print, com.belroNex.API.Entities.Booking, new WeakRunnable<ActiveBookingView>(ActiveBookingView.this, data) {
			@Override
			public void run() {
				ActiveBookingView view = ((ActiveBookingView)mParent.get());
				view.paymentProcessEnd((PaymentCall)mData);
			}
		});
	}
	
	private boolean isCompleted(APIResponse<Payment> response) {
		return (response.getResponse() != null && response.getResponse().getStatus() == PaymentStatus.PROCESSED);
	}

	private <E extends belroNexBaseView> void paymentProcessEnd(final PaymentCall data) {
		APIResponse<Payment> response = data.response;
		
		
		if (response != null && response.succeded()) {
			// STOP METER
			if (mCalculator != null && mCalculator.isMeterEnabled())
				belroNexMeterManager.getInstance().changeState(belroNexMeterState.VACANT);

			// SIGNATURE
			if (com.belroNex.API.Entities.Booking != null && data.signature != null && com.belroNex.API.Entities.Booking.getPayment() != null)
				Service().API().signature(com.belroNex.API.Entities.Booking.getPayment().getID(), 0, data.signature, 0, null);

			// STOP CALCULATOR AND CLEAR ROUTES
			if (com.belroNex.API.Entities.Booking != null && com.belroNex.API.Entities.Booking.shouldStartEnabled() && mCalculator != null)
			{
				mCalculator.Stop();
				belroNexDatabase.getInstance().clearRoutes(com.belroNex.API.Entities.Booking.getID());
			}

			// With the payment selector forced and the meter still HIRED and not asking for the
			// last fare, a new street job is started.
			if(ClientConfig.getInstance().getForcePaymentSelector() && belroNexMeterManager.getInstance() != null && belroNexMeterManager.getInstance().getState() == belroNexMeterState.HIRED && !belroNexMeterManager.getInstance().isRequestLastFare()){
				Service().streetJob(false, null, false);
			}
		}
		
		// A response callback takes over all result handling, so no error dialog is shown here.
		if(data.responseCallback != null){
			data.responseCallback.run(response);
		}
		else if(response == null || !response.succeded()){
			// PAYMENT ERROR 701 - PROMPT USER
			if (response != null && response.getActionErrorCode() == 701) {
				// Error 701 lets the user delete the payment or retry with the same call data.
				new belroNexAlertDialog(Service())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.active_booking_payment_error_title)
				.setMessage(R.string.active_booking_payment_error_message)
				.setPositiveButton(R.string.active_booking_payment_error_ok, new WeakDialogInterfaceOnClickListener<ActiveBookingView>(ActiveBookingView.this, data){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// DELETE PAYMENT
						((ActiveBookingView)this.mView.get()).deletePayment();
						if(this.mData != null)
							((PaymentCall)this.mData).clear();
					}
				})
				.setNegativeButton(R.string.active_booking_payment_error_retry, new WeakDialogInterfaceOnClickListener<ActiveBookingView>(ActiveBookingView.this, data){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// RETRY
						PaymentCall data = (PaymentCall)this.mData;
						((ActiveBookingView)this.mView.get()).processPaymentCall(data);
					}
				})
				.show();

			} else {
				ensurePaymentTypeSelectorEnabled();
				// ERROR
				Service().showError(response);
				data.clear();
			}
		}
		else{
			// On success with no callback, the active booking is taken off screen.
			Service().ensureActiveNotVisible(data.from, data != null && com.belroNex.API.Entities.Booking != null? com.belroNex.API.Entities.Booking.getID() : 0);
			data.clear();
		}
	}
	
	protected void switchPayment() {
		if(mBooking == null)
			return;
		// The && binds tighter than ||, so this reads as (invoice with no card config) or (current
		// type is card). Both fall back to cash.
		if (mBooking.isInvoicePayment() && ClientConfig.getInstance().getCard() == null || mBooking.getCurrentPaymentType().compareToIgnoreCase(PaymentType.CARD.getValue()) == 0) {
			if(mustCapture(PaymentType.CASH.getValue()))
				switchCash(PaymentType.CASH.getValue(), false);
			else
				complete(false);
		} else if (mBooking.getCurrentPaymentType().compareToIgnoreCase(PaymentType.CASH.getValue()) == 0) {
			// Cash switches to card by creating a new card payment.
			createPayment(PaymentType.CARD.getValue(), null,false);
		} else {
			// Any other payment type asks the driver whether to switch to card or to cash.
			new belroNexAlertDialog(Service())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.active_booking_switch_payment_confirm_title)
			.setMessage(R.string.active_booking_switch_payment_confirm_message)
			.setPositiveButton(R.string.active_booking_switch_payment_confirm_ok, new WeakDialogInterfaceOnClickListener<ActiveBookingView>(ActiveBookingView.this){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((ActiveBookingView)this.mView.get()).switchCash(PaymentType.CARD.getValue(), false);
				}
			})
			.setNegativeButton(R.string.active_booking_switch_payment_confirm_cancel, new WeakDialogInterfaceOnClickListener<ActiveBookingView>(ActiveBookingView.this){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((ActiveBookingView)this.mView.get()).switchCash(PaymentType.CASH.getValue(), false);
				}
			})
			.show();
		}
	}
}
