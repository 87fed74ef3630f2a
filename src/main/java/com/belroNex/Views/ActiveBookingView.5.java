package com.belroNex.Views;
import android.content.DialogInterface;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.CalculatePayment;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Payment;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Transaction;
import com.belroNex.API.Entities.Type;
import com.belroNex.API.PaymentType;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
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
import com.belroNex.domain.meter.PaymentCapture;
import com.belroNex.domain.payment.PaymentDetail;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.acra.ACRA;

public class ActiveBookingView extends belroNexBaseView implements IMeterListener, belroNexPaymentRunnable {

	private List<Transaction> mTransactions = new ArrayList<Transaction>();
	
	private FareCalculator mCalculator;
	
	private Booking mBooking = null;
	private PaymentCapture mPaymentCaptureData;
	private CalculatePayment mPaymentTotals = null;
	
	belroNexActivity.ShowBookingForm mData;
	
	private int mLastpaymentId;
	
	private String mChangedPaymentType;

	private DistanceCalculator mDistanceCalculator;
	
	private int mDefaultPassengers;

	private double mDetailedExtras;

	private ExtraCharge[] mExtraCharges;

	private boolean mustCaptureAccountFields(){
		// True only for invoice payments whose account has fields to capture.
		return mBooking != null && PaymentType.INVOICE.getValue().equalsIgnoreCase(mBooking.getCurrentPaymentType()) && getAccount() != null && getAccount().getFields() != null;
	}
	
	public void makePayment(final boolean bypassRules){
		try {
			// The drop-off branch always returns, so the later payment paths never run for an
			// intermediate shared segment.
			if (isDropOff()){
				if (PIMManager.getInstance() != null && mBooking.getCurrentPaymentType().equalsIgnoreCase(PaymentType.CARD.getValue()) || mBooking.getConfig().getForcePaymentSummary() != 2) {
					makePaymentInternal(bypassRules);
				} else {
					finishDropOff(bypassRules);
				}
				return;
			}
			
			// The payment id is remembered before any payment flow starts.
			if (mCalculator != null && (mCalculator.isMeterEnabled() || PIMManager.getInstance() != null) && mCalculator.getBooking() != null) {
				mLastpaymentId = mCalculator.getBooking().getPaymentId();
			}
			
			if (PIMManager.getInstance() != null && mBooking != null && mBooking.getMeterEnabled() && mCalculator != null && !mBooking.getCurrentPaymentType().equalsIgnoreCase(PaymentType.INVOICE.getValue())){
				// If the calculator has not taken payment yet, payment is started first. When the
				// summary is shown, the flow stops there.
				if (mCalculator.getPayment() == false) {
					mCalculator.Payment(false, null);
					
					if (shouldShowSummary()) {
						makePaymentInternal(bypassRules);
						return;
					}
				}
				
				// Without a Verifone PIM, the driver must choose between forcing the finish and
				// retrying the payment. With Verifone, the flow finishes directly.
				if (!PushedConfig.getInstance().isVerifonePIM()) {
					new belroNexAlertDialog(Service())
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(com.belroNex.DriverMC.R.string.active_booking_force_finish_confirm_title)
					.setMessage(com.belroNex.DriverMC.R.string.active_booking_force_finish_confirm_message)
					.setPositiveButton(com.belroNex.DriverMC.R.string.active_booking_force_finish_confirm_force, new WeakDialogInterfaceOnClickListener<ActiveBookingView>(this) {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((ActiveBookingView)View()).makePaymentFinish(bypassRules); // Regular flow: custom pim
						}
					})
					.setNegativeButton(com.belroNex.DriverMC.R.string.active_booking_force_finish_confirm_retry, new WeakDialogInterfaceOnClickListener<ActiveBookingView>(this) {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((ActiveBookingView)mView.get()).mCalculator.Payment(false, null); // Regular flow: custom pim
						}
					}).show();
				} else {
					makePaymentFinish(bypassRules); // Regular flow: verifone pim
				}
			} else if (mBooking != null && mBooking.getMeterEnabled() && mCalculator != null){
				Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this) {
					@Override
					public void run() {
						mParent.get().stopInfoAlert();
						mParent.get().stopETAAlert();
					}
				});
				if (shouldShowSummary()) {
					makePaymentInternal(bypassRules); // Regular flow: driver app meter
				} else {
					// For prepaid card accounts, the account's personal ID is the account
					// reference.
					if (isPrepaidCardAccount()) { // Pre-paid card handling
						Type type = new Type();
						type.setAccountRef(mBooking.getAccount().getPersonalID()); 
						selectedPrepaid(type, bypassRules);
					} else if (mBooking.isInvoicePayment()) {
						proccedAccount(bypassRules); // Regular flow: driver app meter with invoice
					} else {
						proccedCashCard(bypassRules); // Regular flow: driver app meter with cash/credit card
					}
				}
			} else {
				if (isPrepaidCardAccount()) { // Pre-paid card handling
					Type type = new Type();
					type.setAccountRef(mBooking.getAccount().getPersonalID()); 
					selectedPrepaid(type, bypassRules);
				} else {
					makePaymentInternal(bypassRules);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleException(e);
		}
	}

	private boolean shouldShowSummary() {
		// forcePaymentSummary 1 always shows the summary and 2 never does. Any other value shows
		// it only for shared bookings.
		return mBooking.getConfig().getForcePaymentSummary() == 1 || (mBooking.getConfig().getForcePaymentSummary() != 2 && mBooking.isShared());
	}
	
	private void finishDropOff(boolean bypassRules) {
		finishSharedSegment(
			mBooking.getSegment(), 
			getPassengers(), 
			UUID.randomUUID().toString().replace("-", ""), 
			null, 
			null,
			null,
			new WeakRunnable<ActiveBookingView>(this, bypassRules) {
				@Override
				public void run() {
					// mData holds the bypassRules value passed to the WeakRunnable constructor,
					// boxed as a Boolean.
					mParent.get().madecontactInternal(0, 0, 0, (Boolean)mData);
				}
			}
		);
	}

	private int getPassengers() {
		if (mBooking == null) {
			return mDefaultPassengers;
		}
		
		Booking booking = mBooking;
		boolean meterInUse = booking.getMeterEnabled() && mCalculator != null;
		
		// Card payments use the card booking config when the client has a card configured
		boolean cardConfig = booking.getCurrentPaymentType().compareToIgnoreCase(PaymentType.CARD.getValue()) == 0; 
		
		// The passenger count comes from the meter only when capture-PPL is set, the meter is in
		// use and the meter is enabled. Otherwise the captured count is used, falling back to
		// mDefaultPassengers. Card payments read capture-PPL from the client's card booking config
		// when one exists.
		return (cardConfig && ClientConfig.getInstance().hasAnyCard() ? ClientConfig.getInstance().getCard().getBooking() : booking.getConfig()).getCapturePPL() && meterInUse && mCalculator.isMeterEnabled() ? mCalculator.getPassengers() : (!mPaymentCaptureData.hasPassengers() ? mDefaultPassengers : mPaymentCaptureData.getPassengers());
	}
	
	private boolean isDropOff() {
		// A drop-off is an arrived shared booking with segments still to go. With 3 shared
		// segments, segment 1 counts as a drop-off and segment 3 does not.
		return mBooking != null && BookingStatus.ARRIVED.name().equalsIgnoreCase(mBooking.getStatus()) && mBooking.isShared() && mBooking.getSharedSegments() > mBooking.getSegment();
	}

	private void finishSharedSegment(final int segment, final int passengers, final String ref, final String authCode, final String cardNumber, final String schema, final Runnable runnable){
		if (mCalculator != null) {
			// The segment is marked paid and saved before the payment detail is calculated.
			mCalculator.setSegmentPayment(mBooking.getSegment(), true);
			mCalculator.saveSegment(segment);
		}

		calculatePaymentDetail(new WeakObjectRunnable<ActiveBookingView, PaymentDetail>(this, runnable) {
			@Override
			public void run(PaymentDetail data) {
				mParent.get().finishSharedSegmentInternal(
					segment, passengers, ref, authCode, cardNumber, schema, data, (Runnable)mData
				);
			}
		});
	}
	
	private void finishSharedSegmentInternal(final int segment, final int passengers, final String ref, final String authCode, final String cardNumber, final String schema, PaymentDetail detail, final Runnable runnable) {
		if (mBooking != null) {
			// One transaction is kept per segment. When the list already reaches past the current
			// segment index, nothing is saved again and only the runnable runs.
			if (mTransactions.size() > mBooking.getSegment()) {
				if (runnable != null) {
					runnable.run();
				}
				return;
			}
		}
		
		Transaction dropoff = new Transaction();
		dropoff.setAmount(detail.getGrandTotal());
		dropoff.setAuthcode(authCode);
		dropoff.setLastFour(cardNumber);
		dropoff.setSchema(schema);
		dropoff.setRef(ref);
		dropoff.getData().setSegment(segment);
		dropoff.getData().setPassengers(passengers);
		// Detail amounts are in hundredths and are divided by 100 here, so a fare of 1250 is
		// stored as 12.5. The grand total above is stored as returned, without dividing.
		dropoff.getData().setFare(detail.getFare() / 100d);
		dropoff.getData().setTip(detail.getTip() / 100d);
		dropoff.getData().setExtras(detail.getExtras() / 100d);
		dropoff.getData().setToll(detail.getTolls() / 100d);
		dropoff.getData().setServiceCharge(detail.getServiceCharge() / 100d);
		dropoff.getData().setWaitingFare(detail.getWaitingFare() / 100d);
		dropoff.getData().setExtrasDetails(detail.getExtrasDetails());
		// The list is indexed by segment number. Any missing earlier segments are padded with
		// null, so with size 1 and segment 3, nulls go at 1 and 2 and the drop-off goes at 3.
		if (segment < mTransactions.size()){
			mTransactions.set(segment, dropoff);
		} else {
			// Fill any gap before this segment with null entries
			for (int i = mTransactions.size(); i < segment + 1; i++) {
				if (i == segment) {
					mTransactions.add(dropoff);
				} else {
					mTransactions.add(null);
				}
			}
		}
		
		
		Service().API().saveTransaction(mBooking.getPermId(), dropoff, 0, new WeakResponseRunnable<Transaction, ActiveBookingView>(this, runnable) {
			@Override
			public void run(APIResponse<Transaction> response) {
				// The runnable runs only on a successful save. On failure the payment type
				// selector is re-enabled and the error is shown instead.
				Runnable data = (Runnable)mData;
				if (response != null && response.succeded()) {
					if (data != null) {
						data.run();
					}
				} else {
					mParent.get().ensurePaymentTypeSelectorEnabled();
					mParent.get().Service().showError(response);
				}
			}
		});
	}
	
	private void makePaymentFinish(boolean bypassRules) {
		if (shouldShowSummary()) {
			makePaymentInternal(bypassRules);
		} else {
			proccedCashCard(bypassRules);
		}
	}
	
	private void makePaymentInternal(final boolean bypassRules){
		// With value 2 the summary and calculatePayment are skipped, and the flow goes straight to
		// account or cash/card processing.
		if (mBooking.getConfig().getForcePaymentSummary() == 2) {
			if (mBooking.isInvoicePayment()) {
				proccedAccount(bypassRules);
			} else {
				proccedCashCard(bypassRules);
			}
			return;
		}
		
		if (mCalculator != null) {
			mCalculator.saveSegment(mBooking.getSegment());
		}
		
		boolean reliableMeter = mBooking.getMeterEnabled() && mCalculator != null;
		
		int fareU = 0;
		int extrasU = getExtras(reliableMeter);		
		int tollsU = 0;
		int tipU = 0;
		String voucher = null;
		Boolean voucherReceived = null;
		int waitingPriceU = 0;
		int waitingCostU = 0;
		int passengers = 0;
		int meters = 0;
		double distance = 0d;
		int meterSource = 0;
		int waitingTime = 0;
		int arrivedWaitTime = 0;
		int pobWaitTime = 0;
		
		// With the meter in use, fare, distance and wait values come from the calculator. Tolls
		// and passengers come from it only when the meter is enabled, and otherwise from the
		// captured values for this segment.
		if (reliableMeter) {
			double amountD = mCalculator.getPrice();
			fareU = mMath.toInt(amountD);
			tollsU = mCalculator.isMeterEnabled() ? mMath.toInt(mCalculator.getTolls()) : (!mPaymentCaptureData.hasToll(mBooking.getSegment()) ? 0 : mMath.toInt(mPaymentCaptureData.getToll(mBooking.getSegment())));
			passengers = mCalculator.isMeterEnabled() ? mCalculator.getPassengers() : (!mPaymentCaptureData.hasPassengers(mBooking.getSegment()) ? 0 : mPaymentCaptureData.getPassengers(mBooking.getSegment()));
			meters = mCalculator.getMeters();
			distance = mCalculator.getChargedDistance();
			meterSource = mCalculator.getMeterSource();
			arrivedWaitTime = mCalculator.getArrivedWaitTime();
			pobWaitTime = mCalculator.getPOBWaitTime();
			waitingTime = mCalculator.getFinalWaitTime();
			waitingPriceU = mCalculator.shouldIncludeWaitPrice() ? mMath.toInt(mCalculator.getPriceWaitCharge(mBooking.getSegment(), mCalculator.getExcludeAfterPOBWaittimePrice(true))) : 0;
			waitingCostU = mCalculator.shouldIncludeWaitCost() ? mMath.toInt(mCalculator.getCostWaitCharge(mBooking.getSegment(), mCalculator.getExcludeAfterPOBWaittimeCost(true))) : 0;
			
		} else {
			fareU = !mPaymentCaptureData.hasFare(mBooking.getSegment()) ? 0 : mMath.toInt(mPaymentCaptureData.getFare(mBooking.getSegment()));
			tollsU = !mPaymentCaptureData.hasToll(mBooking.getSegment()) ? 0 : mMath.toInt(mPaymentCaptureData.getToll(mBooking.getSegment()));
			passengers = !mPaymentCaptureData.hasPassengers(mBooking.getSegment()) ? 0 : mPaymentCaptureData.getPassengers(mBooking.getSegment());
			// Without a meter, captured mileage is converted to meters and marks meterSource 2.
			// Otherwise the distance calculator is used with source 0, or 0 meters when there is
			// none.
			meters = !mPaymentCaptureData.hasMileage(mBooking.getSegment()) ? (mDistanceCalculator != null ? mDistanceCalculator.getMeters() : 0) : (int) ClientConfig.getInstance().getDistanceMeters(mPaymentCaptureData.getMileage(mBooking.getSegment()));
			distance = !mPaymentCaptureData.hasMileage(mBooking.getSegment()) ? (mDistanceCalculator != null ? (double)FareCalculator.toUnitDistance(mDistanceCalculator.getMeters()) : 0d) : mPaymentCaptureData.getMileage(mBooking.getSegment());
			meterSource = !mPaymentCaptureData.hasMileage(mBooking.getSegment()) ? 0 : 2;
			waitingTime = !mPaymentCaptureData.hasWaiting(mBooking.getSegment()) ? 0 : mPaymentCaptureData.getWaiting(mBooking.getSegment());
		}
		
		// The calculator tip is read only when the meter is in use and enabled, or when a PIM is
		// configured.
		if ( ( reliableMeter && mCalculator.isMeterEnabled() ) || PushedConfig.getInstance().getPIM() != null ){
			tipU = mMath.toInt(mCalculator.getTip());
		}
		
		// Fall back to the captured tip when the meter gave none
		if (tipU == 0) {
			tipU = !mPaymentCaptureData.hasTip(mBooking.getSegment()) ? 0 : mMath.toInt(mPaymentCaptureData.getTip(mBooking.getSegment()));
		}
		
		if ( ( reliableMeter && mCalculator.isMeterEnabled() ) || PushedConfig.getInstance().getPIM() != null ){
			mMath.toInt(mCalculator.getSurcharge());
		}


		// The voucher code is sent only in paymentVoucher mode 2, and the received flag only in
		// mode 1. Both are null otherwise.
		voucher = mBooking.getConfig().getPaymentVoucher() == 2 ? mPaymentCaptureData.getVoucher(mBooking.getSegment()) : null;
		voucherReceived = mBooking.getConfig().getPaymentVoucher() == 1 ? mPaymentCaptureData.getVoucherReceived(mBooking.getSegment()) : null;
		
		Service().API().calculatePayment(
			mBooking.getPayment().getID(), 
			fareU,
			extrasU,
			tollsU,
			tipU,
			waitingPriceU,
			waitingCostU,
			passengers,
			waitingTime,
			arrivedWaitTime,
			pobWaitTime,
			voucher,
			voucherReceived,
			meters,
			distance,
			meterSource,
			com.belroNex.DriverMC.R.string.loader_default_title,
			new WeakResponseRunnable<CalculatePayment, ActiveBookingView>(this) {
				@Override
				public void run(APIResponse<CalculatePayment> response) {
					if (response != null && response.succeded() && response.getResponse() != null) {						
						if (mBooking.isShared() && PIMManager.getInstance() != null && mCalculator != null) {
							mCalculator.setSegmentPayment(mBooking.getSegment(), true);
						}
						
						mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(mParent.get(), response) {
							@Override
							public void run() {
								APIResponse<CalculatePayment> response = (APIResponse<CalculatePayment>)mData;
								
								mParent.get().stopInfoAlert();
								mParent.get().stopETAAlert();
								// The totals are stored before view 3 is shown, and this happens
								// on the UI thread.
								mParent.get().mPaymentTotals = response.getResponse();
								mParent.get().showView((short) 3);
							}
						});
					} else {
						mParent.get().Service().showError(response);
					}
				}
			}
		);
	}

	/**
	 * Extras for the current segment. The meter takes priority, then detailed extra charges, then
	 * the captured value. getTotalExtras follows the same order for the whole booking.
	 */
	private int getExtras(boolean reliableMeter) {
		int extrasU;
		if (reliableMeter) {
			extrasU = mMath.toInt(mCalculator.getExtras());
		} else if (mExtraCharges != null && mExtraCharges.length > 0) {
			extrasU = mMath.toInt(mDetailedExtras);
		} else {
			extrasU = (!mPaymentCaptureData.hasExtras(mBooking.getSegment()) ? 0 : mMath.toInt(mPaymentCaptureData.getExtras(mBooking.getSegment())));
		}
		return extrasU;
	}

	private int getTotalExtras(boolean reliableMeter) {
		int extrasU;
		if (reliableMeter) {
			extrasU = mMath.toInt(mCalculator.getTotalExtras());
		} else if (mExtraCharges != null && mExtraCharges.length > 0) {
			extrasU = mMath.toInt(getDetailedExtrasTotal());
		} else {
			extrasU = (!mPaymentCaptureData.hasExtras() ? 0 : mMath.toInt(mPaymentCaptureData.getExtras()));
		}
		return extrasU;
	}

	/**
	 * Returns 0 when there are no extra charges.
	 */
	private double getDetailedExtrasTotal() {
		double sub = 0;
		if (mExtraCharges != null && mExtraCharges.length != 0) {
			for(ExtraCharge extra : mExtraCharges) {
				sub += extra.getTotalValue();
			}
		}
		return sub;
	}

	private void createPayment(final String paymentType, final String referrerId, final boolean bypassRules){
		createPayment(paymentType, referrerId, bypassRules, null);
	}
	
	/**
	 * Does nothing without a booking. A payment is created through the API only when the booking
	 * has none. Otherwise the existing payment is reused with the new type.
	 */
	private void createPayment(final String paymentType, final String referrerId, final boolean bypassRules, final Runnable callback){
		if (mBooking == null) {
			return;
		}
		
		final Booking booking = mBooking;
		if (booking.getPayment() == null){
			Service().API().createPayment(booking.getID(), paymentType, com.belroNex.DriverMC.R.string.loader_default_title, new WeakResponseRunnable<Payment, ActiveBookingView>(this, new CreatePayment(paymentType, referrerId, bypassRules, callback)) {
				@Override
				public void run(APIResponse<Payment> response) {
					CreatePayment data = (CreatePayment)mData;

					if (response != null && response.succeded() && response.getResponse() != null) {
						mParent.get().mChangedPaymentType = data.type;
						booking.setPayment(response.getResponse(), data.type, data.referrerId);
					}
					
					if (response != null && response.succeded() && response.getResponse() != null) {
						mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(mParent.get(), data) {
							@Override
							public void run() {
								CreatePayment data = (CreatePayment)mData;
								
								// A supplied callback replaces all default routing. Otherwise the
								// checks run in order: capture view 2, prepaid, CardOne, then
								// makePayment.
								if (data.callback != null) {
									data.callback.run();
								} else if (mParent.get().checkMustCapture(booking.getCurrentPaymentType())) {
									mParent.get().showView((short) 2);
								} else if (booking.getCurrentPaymentType().equalsIgnoreCase(PaymentType.PREPAIDCARD.getValue())) {
									processPrepaid(bypassRules);
								} else if (PaymentType.CARDONE.getValue().equalsIgnoreCase(booking.getCurrentPaymentType())) {
									calculatePaymentDetail(new WeakObjectRunnable<ActiveBookingView, PaymentDetail>(mParent.get()) {
										@Override
										public void run(PaymentDetail data) {
											ensureCompleteBooking();
											
											Service().showCardOneView(data);
										}
									});
								} else {
									mParent.get().makePayment(data.bypassRules);
								}
								
								// Drops the held references once routing is done.
								data.clear();
							}
						});
					} else {
						mParent.get().ensurePaymentTypeSelectorEnabled();
						mParent.get().Service().showError(response);
					}
					
					// The complete button is re-enabled whether or not creation succeeded.
					enableCompleteButton(true);
				}
			});		
		} else {
			// mChangedPaymentType is set only when the type actually differs, ignoring case.
			if (paymentType.compareToIgnoreCase(booking.getCurrentPaymentType()) != 0) {
				mChangedPaymentType = paymentType;
			}
			booking.setPayment(booking.getPayment(), paymentType, referrerId);
			enableCompleteButton(true);
			
			// The API switch to cash is used only when moving from a non-cash type to cash, when
			// the config allows switching, and when the booking was not a prepaid card account.
			if (!wasPrepaidCardAccount() && !booking.getPaymentType().equalsIgnoreCase(com.belroNex.API.PaymentType.CASH.getValue()) && booking.getConfig().getSwitchAvailable() && com.belroNex.API.PaymentType.CASH.getValue().equalsIgnoreCase(paymentType)) {
				
				Service().API().switchCash(booking.getID(), com.belroNex.DriverMC.R.string.loader_default_title, new WeakResponseRunnable<Booking, ActiveBookingView>(this, paymentType) {
					@Override
					public void run(APIResponse<Booking> response) {
						mParent.get().switchCashResponse((String)mData, bypassRules, response);
					}
				});
			} else {
				if (checkMustCapture(booking.getCurrentPaymentType())){
					showView((short) 2);
				} else {
					if (mCalculator != null && mCalculator.isMeterEnabled() && belroNexMeterManager.getInstance() != null && belroNexMeterManager.getInstance().canControlStatus()) {
						// When the meter accepts the change to VACANT, makePayment is not called
						// here.
						if (!belroNexMeterManager.getInstance().changeState(belroNexMeterState.VACANT)) {
							makePayment(bypassRules);
						}
					} else {
						makePayment(bypassRules);
					}
				}
			}
		}
	}
	
	/**
	 * Sets the calculator's capture flag in both branches, so mCalculator must be non-null.
	 */
	private boolean checkMustCapture(String paymentType){
		if (!mustCapture(paymentType)) {
			mCalculator.setCapture(false);
			return false;
		} else {
			ensurePaymentCaptureData();
			boolean mustCapture = mPaymentCaptureData.mustCapture(mBooking.getSegment());
			mCalculator.setCapture(mustCapture);
			return mustCapture;
		}
	}
	
	/**
	 * Carries createPayment's arguments through the asynchronous callbacks. clear() nulls the
	 * references but leaves bypassRules.
	 */
	static class CreatePayment {
		public CreatePayment(String type, String referrerId, boolean bypassRules, Runnable callback) {
			this.type = type;
			this.callback = callback;
			this.referrerId = referrerId;
			this.bypassRules = bypassRules;
		}
		
		public void clear() {
			type = null;
			callback = null;
			referrerId = null;
		}
		
		String type;
		Runnable callback;
		String referrerId;
		boolean bypassRules;
	}
}
