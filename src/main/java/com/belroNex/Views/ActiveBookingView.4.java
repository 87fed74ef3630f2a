package com.belroNex.Views;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.Button;
import android.widget.EditText;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Account;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.CalculatePayment;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Type;
import com.belroNex.API.Entities.enums.DisplayMileageType;
import com.belroNex.API.Entities.enums.DisplayType;
import com.belroNex.API.Entities.enums.MeterFallback;
import com.belroNex.API.Entities.enums.RequireDriverSignature;
import com.belroNex.API.Entities.enums.RequireSignature;
import com.belroNex.API.Entities.enums.SignatureDisplayType;
import com.belroNex.API.PaymentType;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.ViewFactory;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.DistanceCalculator;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.PIM.belroNexPaymentData;
import com.belroNex.Util.PIM.belroNexPaymentRunnable;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.belroNexAlertDialog;
import com.belroNex.domain.meter.PaymentCapture;
import com.belroNex.domain.payment.PaymentDetail;
import com.belroNex.domain.payment.TransactionResult;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveBookingView extends belroNexBaseView implements IMeterListener, belroNexPaymentRunnable {

	private FareCalculator mCalculator;
	private boolean mComplete = false;
	/**
	 * Cleared only at the end of clearBooking, whether or not a meter payment was started there.
	 */
	private AtomicBoolean mIsCompleting = new AtomicBoolean(false); 
	private Booking mBooking = null;
	private CalculatePayment mPaymentTotals = null;
	belroNexActivity.ShowBookingForm mData;
	private DistanceCalculator mDistanceCalculator;
	private PaymentCapture mPaymentCaptureData;
	private belroNexPaymentData mPaymentData;
	private EditText mETAText;
	private TransactionResult mSavedTransaction;
	private boolean mCurrentFreeAvailability;
	private Button mFreeButton;
	private Type mSelectedPrepaidType;
	private Button mSwitchPaymentButton;
	private String mChangedPaymentType;
	
	
	protected void freeButton() {
		ActiveBookingMeterView meterView = ViewFactory.getInstance().getView(ActiveBookingMeterView.class);
		if (meterView != null)
			meterView.freeButton(mCurrentFreeAvailability);
		
		if(mBooking==null || mBooking.getData()==null)
			return;
		
		mFreeButton.setEnabled(mCurrentFreeAvailability);
		if (mBooking.getData().getReason() == 4)
            mFreeButton.setText(R.string.active_booking_details_undo_free_button);
		else
		    mFreeButton.setText(R.string.active_booking_details_free_button);
		
		// With free unavailable this is always the common bottom background; otherwise the undo or
		// free style follows the same reason check as the button text above.
		Drawable background = getContext().getResources().getDrawable(getThemeResourceId(mCurrentFreeAvailability ? mBooking.getData().getReason() == 4 ? R.attr.active_booking_details_undo_free_button : R.attr.active_booking_details_free_button : R.attr.button_common_bottom_background));
		// setBackground exists only from API 16 (Jelly Bean); older versions need the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			mFreeButton.setBackground(background);
		else
			mFreeButton.setBackgroundDrawable(background);
	}

	/**
	 * An empty field counts as 0 and the result is floored at 0, e.g. "3" with -5 gives "0". Text
	 * that is not an integer makes parseInt throw NumberFormatException.
	 */
	protected void incrementETA(int increment) {
		int currenteta = 0;
		String etatxt = mETAText.getText().toString().trim();
		
		if(etatxt!= null && etatxt.length()!=0){
			currenteta = Integer.parseInt(etatxt);
		}
		
		currenteta += increment;

		if (currenteta < 0)
			currenteta = 0;

		mETAText.setText(String.valueOf(currenteta));
	}
	
 	/**
 	 * The button stays disabled until the response arrives. The new type travels as the runnable's
 	 * data and is cast back to String in the callback.
 	 */
 	private void switchCash(final String newPaymentType, final boolean bypassRules) {
		mSwitchPaymentButton.setEnabled(false);
		
		Service().API().switchCash(mBooking.getID(),
				R.string.loader_default_title,
				new WeakResponseRunnable<Booking, ActiveBookingView>(this,newPaymentType) {
					@Override
					public void run(final APIResponse<Booking> response) {
				mParent.get().switchCashResponse((String) mData,bypassRules,response);
			}
			}
		);
	}
	
	protected void switchCashResponse(final String newPaymentType,final boolean bypassRules,final APIResponse<Booking> response) {
		
		// The server's reload flag decides in switchCashSuccess whether booking details are
		// fetched again before payment is created.
		final boolean reload = response.getResponse() != null && response.getResponse().getReload();
		if (response != null && response.succeded())
			Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this,newPaymentType) {
				@Override
				public void run() {
					mParent.get().switchCashSuccess((String) mData,reload,bypassRules);
				}
				});
		else {
			// On failure the payment type selector is enabled again and the API error is shown.
			ensurePaymentTypeSelectorEnabled();
			Service().showError(response);
		}
		
		// Posted on success and on failure alike, so the switch button always comes back enabled.
		Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this){
			@Override
			public void run() {
				mSwitchPaymentButton.setEnabled(true);
			}
		});
	}
	
	/**
	 * A metered job, any non-cash type, or a type with fields to capture goes on to createPayment;
	 * plain cash with nothing to capture completes directly.
	 */
	protected void switchCashSuccess(final String newPaymentType,final boolean reload,final boolean bypassRules) {
		if ((mBooking.getMeterEnabled() && mCalculator != null) || newPaymentType.compareToIgnoreCase(PaymentType.CASH.getValue()) != 0 || mustCapture(newPaymentType)) {
			if (reload) {
				Service().API().getBookingDetails(mBooking.getID(),R.string.loader_default_title,new WeakResponseRunnable<Booking, ActiveBookingView>(this,newPaymentType) {
					@Override
					public void run(APIResponse<Booking> response) {
						// Read before the booking is replaced, so the referrer survives the reload
						// and is applied to the new booking.
						final String referrerId = mParent.get().mBooking.getReferrerId();

						if (response != null && response.succeded() && response.getResponse() != null) {
							Booking newBooking = response.getResponse();
							// A changed payment type on the server discards the locally selected one
							if (mParent.get().mBooking != null && mParent.get().mBooking.getPaymentType() != null && newBooking != null && newBooking.getPaymentType() != null && mParent.get().mBooking.getPaymentType().compareToIgnoreCase(newBooking.getPaymentType()) != 0)
								mParent.get().mChangedPaymentType = null;
								
							mParent.get().mBooking = newBooking;
							// The locally chosen payment type and the referrer are written back
							// onto the reloaded booking.
							if (mParent.get().mChangedPaymentType != null || referrerId != null) 
								mParent.get().mBooking.setPayment(mParent.get().mBooking.getPayment(), mParent.get().mChangedPaymentType, referrerId);
						}
						
						if (response != null && response.succeded() && response.getResponse() != null)
							mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(mParent.get(),mData) {
								@Override
								public void run() {
									mParent.get().hideKeybord();
								}
							});
						// Runs even when the reload failed, using the booking already held.
						mParent.get().createPayment((String) mData,referrerId,bypassRules);
					}
				});
			}
			else
				createPayment(newPaymentType, mBooking.getReferrerId(), bypassRules);
		}
		else
			complete(bypassRules);
	}
	
	/**
	 * Order matters: drop-off first, then an already completed booking, then the signature flows.
	 * Finish buttons are disabled before any branch runs.
	 */
	protected void proccedAccount(final boolean bypassRules) {
		enableFinishButtons(false);
		
		if (isDropOff()) {
			finishDropOff(bypassRules);
		}
		else if (mComplete) {
				completeInternal(bypassRules);
		}
		else if (Service() != null)
		{
			// When devices supply the signature, no customer pad is shown; the driver pad still
			// appears if the driver signature is required.
			if (ensureRequestingSignatureFromDevices()) {
				//Show no signature but show driver signature if mandatory
				if (mBooking != null && mBooking.getConfig().getRequireDriverSignature() == RequireDriverSignature.Yes)
					proccedAccountDriverSignature(mBooking.getID(),null,bypassRules);
				else
					processPayment(null,bypassRules,null);
			}
			else if (mBooking != null && mBooking.getConfig().getRequireSignature() != RequireSignature.No) {
				//Show signature and show driver signature if mandatory
				proccedAccountSignature(bypassRules);
			}
			else if (mBooking != null && mBooking.getConfig().getRequireDriverSignature() == RequireDriverSignature.Yes) { //Show no signature but show driver signature if mandatory
				proccedAccountDriverSignature(mBooking.getID(),null,bypassRules);
			}
			else {
				processPayment(null,bypassRules,PaymentSignatureView.class);
			}
		}
	}
	
	private void proccedAccountSignature(final boolean bypassRules) {
		if (mBooking.getMeterEnabled() && mCalculator != null)
			mCalculator.Completed();
		
		showMeterNotifier(false);
			
		// Waiting time for the current segment, or 0 when none was captured.
		int segmentWait = mPaymentCaptureData.hasWaiting(mBooking.getSegment()) ? mPaymentCaptureData.getWaiting(mBooking.getSegment()) : 0;

		boolean hasMeter = mBooking.getMeterEnabled() && mCalculator != null;
		// Price source in order: running meter, calculated totals, booking payment, else 0. Cost
		// below uses the same order.
		final double meterAmount = hasMeter ? mCalculator.getTotalPrice()
				: mPaymentTotals != null ? mPaymentTotals.getPriceTotal() : mBooking.getPayment() != null ? mBooking.getPayment().getPrice() : 0.00f;
		
		final double meterCost = hasMeter ? mCalculator.getTotalCost()
				: mPaymentTotals != null ? mPaymentTotals.getCostTotal() : mBooking.getPayment() != null ? mBooking.getPayment().getCost() : 0.00f;
			
	    // Metered mileage is the actual or charged distance per DisplayMileageType. Otherwise
	    // captured segment mileage wins, then GPS metres converted by toUnitDistance, else 0.
	    final double meterMileage = hasMeter ? mBooking.getConfig().getDisplayMileageType() == DisplayMileageType.ACTUAL ? mCalculator.getDistance() : mCalculator.getChargedDistance() :
								!mPaymentCaptureData.hasMileage(mBooking.getSegment()) ? 
									mDistanceCalculator != null ?  FareCalculator.toUnitDistance(mDistanceCalculator.getMeters()) : 0.00f					  										  			
					  										: mPaymentCaptureData.getMileage(mBooking.getSegment());	
					
	    
	    // Cost is shown only when both the display type and the signature label are Cost. For
	    // example, price 12.50 and cost 10.00 with a Price label shows 12.50.
	    final double displayedAmount = mBooking.getConfig().getDisplayType() == DisplayType.Cost && mBooking.getConfig().getRequireSignatureLabel() == SignatureDisplayType.Cost ?  meterCost :  meterAmount;
		
		// A signature label of No shows 0; a Mileage display type shows mileage instead of money.
		final double amountPayment = mBooking.getConfig().getRequireSignatureLabel() != SignatureDisplayType.No ? mBooking.getConfig().getDisplayType() == DisplayType.Mileage ? 
																			meterMileage :
																			displayedAmount
																: 0.00f;
		
		Service().showPaymentSignatureView(amountPayment,mBooking.getConfig().getDisplayType() == DisplayType.Mileage, segmentWait, false,true,mBooking != null && mBooking.getConfig().getRequireDriverSignature() == RequireDriverSignature.Yes,new WeakObjectRunnable<ActiveBookingView, byte[]>(this) {
			
			@Override
			public void run(byte[] signature) {
				// A null signature goes to errorSignature, which resumes the meter paused by
				// Completed above.
				if (signature != null) {
					if (mBooking != null && mBooking.getConfig().getRequireDriverSignature() == RequireDriverSignature.Yes)
						mParent.get().proccedAccountDriverSignature(mBooking.getID(),signature,bypassRules);
					else
						mParent.get().processPayment(signature,bypassRules,PaymentSignatureView.class);
				}
				else
					mParent.get().errorSignature();
			}
		});
	}
	
	/**
	 * The customer signature, possibly null, is held until the driver signature has been saved.
	 */
	private void proccedAccountDriverSignature(final int bookingID,final byte[] signature,final boolean bypassRules) {
		Service().showPaymentDriverSignatureView(new WeakObjectRunnable<ActiveBookingView, byte[]>(this) {
			
			@Override
			public void run(byte[] driverSignature) {
				mParent.get().saveDriverSignature(bookingID,driverSignature,signature,bypassRules);
			}
		});
	}
	
	/**
	 * The driver signature is uploaded first; payment is processed only after the server accepts
	 * it.
	 */
	private void saveDriverSignature(int bookingID,byte[] driverSignature,final byte[] signature,final boolean bypassRules) {
		if (driverSignature != null) {
			Service().API().driverSignature(bookingID, driverSignature,
					R.string.loader_default_title,
					new WeakResponseRunnable<Booking, ActiveBookingView>(this) {
						@Override
						public void run(APIResponse<Booking> response) {
						if (response.succeded()) {
							mParent.get().processPayment(signature,bypassRules,PaymentDriverSignatureView.class);
						}
						else
							mParent.get().errorSignature();
					}
					}
				);
		}
		else
			errorSignature();
	}
	
	/**
	 * Reverses the pause from proccedAccountSignature for metered jobs and re-applies the current
	 * screen orientation.
	 */
	private void errorSignature() {
		if (mCalculator != null && mBooking.getMeterEnabled()) {
			mCalculator.ResumeJob();		
			showMeterNotifier(false);
		}
		Service().setOrientation(Service().getOrientation());
	}
	
	public void proccedCashCard(final boolean bypassRules) {
		enableFinishButtons(false);
		
		if (isDropOff()) {
			// A card drop-off with a PIM present does not call finishDropOff here.
			if(PIMManager.getInstance() == null || !mBooking.getCurrentPaymentType().equalsIgnoreCase(PaymentType.CARD.getValue()))
				finishDropOff(bypassRules);
		}
		else if (mComplete) {
			completeInternal(bypassRules);
		}
		else if (mPaymentData != null) {
			if (mCalculator != null) {
				// Tip and surcharge are pushed into the meter before payment so its totals include
				// them.
				mCalculator.setTip(mPaymentData.Tip);
				mCalculator.setSurcharge(mPaymentData.Surcharge);
			}
				
			if (mPaymentData.PaymentType == PaymentType.CARD) {
				// The card auth code is sent as a JSON string; if put throws, the trace is printed
				// and the object goes out without it.
				JSONObject data = new JSONObject();
				try {
					data.put("authcode",mPaymentData.CardAuthCode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Type pimAccount = PIMManager.getInstance().getAccount();
				// Both ids stay 0 when the PIM has no account.
				int accountId = 0;
				int accountCardId = 0;
				if (pimAccount != null) {
					accountId = pimAccount.getAccountId();
					accountCardId = pimAccount.getAccountCardId();
				}
				
				processPayment(mPaymentData.Email,
						mPaymentData.Tip,
						mPaymentData.Surcharge,
						0,
						mPaymentData.CardNumber,
						accountId,
						accountCardId,
						null,
						mPaymentData.CardExpiryMonth,
						mPaymentData.CardExpiryYear,
						null,
						data.toString(),
						mPaymentData.PaymentDate,false,bypassRules,mPaymentData.DriverRating,null);
			}
			else
				processPayment(mPaymentData.Signature,mPaymentData.PaymentDate,bypassRules,null);
		}
		else if (mBooking == null)
			return;
		else if (mBooking.getCurrentPaymentType().compareToIgnoreCase(PaymentType.CASH.getValue()) == 0 || !mBooking.getPaymentProcess()) {
			processCashPayment(bypassRules);
		}
		else if (mBooking.isInvoicePayment()) {
			// Invoice bookings ask for confirmation before card entry; the negative button has no
			// listener and only closes the dialog.
			new belroNexAlertDialog(Service())
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle(R.string.active_booking_invoice_cc_confirm_title)
		    .setMessage(R.string.active_booking_invoice_cc_confirm_message)
		    .setPositiveButton(R.string.active_booking_invoice_cc_confirm_ok, new WeakDialogInterfaceOnClickListener<ActiveBookingView>(this) {
		        @Override
				public void onClick(DialogInterface dialog, int which) {
		        	mView.get().showCreditCard(bypassRules);
		        }
		    })
		    .setNegativeButton(R.string.active_booking_invoice_cc_confirm_cancel, null)
		    .show();
		}
		else if (mBooking.getCurrentPaymentType().equalsIgnoreCase(PaymentType.PREPAIDCARD.getValue())) {
			processPrepaid(bypassRules);
		}
		else if (mBooking.getCurrentPaymentType().equalsIgnoreCase(PaymentType.CARDONE.getValue())){
			calculatePaymentDetail(new WeakObjectRunnable<ActiveBookingView, PaymentDetail>(this) {

				@Override
				public void run(PaymentDetail paymentDetail) {
					ensureCompleteBooking();
					Service().showCardOneView(paymentDetail);
					
				}
			});
		}else if (mBooking.getCurrentPaymentType().equalsIgnoreCase(PaymentType.SMSLINK.getValue()))
			calculatePaymentDetail(new WeakObjectRunnable<ActiveBookingView, PaymentDetail>(this) {
				
				@Override
				public void run(final PaymentDetail paymentDetail) {
					showMeterNotifier(true);
					Service().showSmsLinkView(paymentDetail,mBooking.getUser() != null ? mBooking.getUser().getPhone() : null,new WeakRunnable<ActiveBookingView>(mParent.get()) {
						public void run() {
							mParent.get().showMeterNotifier(false);
						}
					});
				}
			});
		else {
			// Verifone setups recall the last fare on the terminal instead of showing the card
			// form. The PIM recall happens only when a PIM is configured.
			if(PushedConfig.getInstance().isVerifone() || PushedConfig.getInstance().isVerifonePIM()){
				// re-call the pim fare
				
				if(PushedConfig.getInstance().isVerifonePIM()){
					if(PushedConfig.getInstance().getPIM()!=null){
						PIMManager.getInstance().recallLastFare();
					}
				}else{
					belroNexMeterManager.getInstance().recallLastFare();
				}
			}
			else
				showCreditCard(bypassRules);
		}
	}
			
	private void processPrepaid(final boolean bypassRules) {
			
		// A saved transaction is used once: it is cleared before the restart, so a later call will
		// not replay it.
		if (mSavedTransaction != null) {
			final TransactionResult savedTransaction = mSavedTransaction;
			mSavedTransaction = null;
			startTransaction(savedTransaction.getType(), false, bypassRules,savedTransaction);
		}
		else if (mSelectedPrepaidType != null)
			startTransaction(mSelectedPrepaidType, false, bypassRules,null);	
		else 
			showPrepaid(false, bypassRules,true);
	}
	
	public void finishCashPayment() {
		processPayment(null,false,null);
	}
	
	public void clearBooking() {
		
		// Only an available meter is touched. If payment has not started, it is started and
		// processed once the meter reports the end; otherwise the job is ended and payment
		// processed at once.
		if (mCalculator != null && mCalculator.isMeter() && mCalculator.isAvailable()) {
			if (!mCalculator.getPayment())
				mCalculator.Payment(true,new WeakObjectRunnable<ActiveBookingView, Boolean>(this) {
					
					@Override
					public void run(Boolean end) {
						if (end)
							processPayment(null,null,0,0,0,null,0,0,null,null,null,null,null,0,false,true,true,0,null,null,null);
					}
			});
			else {
				mCalculator.EndJob(true);
				processPayment(null,false,null);
			}
		}
		
		mIsCompleting.set(false);
	}
	
	public void setActiveBookingAccount(Account account) {
		if (mBooking != null)
			mBooking.setPayment(mBooking.getPayment(), PaymentType.INVOICE.getValue(), account);
	}
	
	/**
	 * Null booking or null type never requires capture. The rules below are checked in order, and
	 * the first match returns true.
	 */
	private boolean mustCapture(String newPaymentType) {
		if (mBooking == null)
			return false;
		
		if (newPaymentType == null)
			return false;
	
		if (newPaymentType.equalsIgnoreCase(PaymentType.INVOICE.getValue()) && mustCaptureAccount())
				return true;
		
		boolean requireMeter = mBooking.getMeterEnabled() && mCalculator != null;	
		// Card counts only when some card is configured; SMS link counts only when allowSmsLink
		// permits it.
		boolean requireCard = (newPaymentType != null) && (newPaymentType.equalsIgnoreCase(PaymentType.CARD.getValue()) && ClientConfig.getInstance().hasAnyCard())
									|| (newPaymentType.equalsIgnoreCase(PaymentType.SMSLINK.getValue()) && allowSmsLink());
		
		
		// Capture fare applies only without a running meter, since the meter supplies the fare.
		if (mBooking.getConfig().getCaptureFare() && !requireMeter)
			return true;
			
		// A meter calculator whose meter is disabled falls back to capture when the client config
		// says Capture.
		if (mCalculator != null && mCalculator.isMeter() && !mCalculator.isMeterEnabled() && ClientConfig.getInstance().getMeterFallback() == MeterFallback.Capture)
			return true;	
		
		if (requireCard && !requireMeter)
			return true;
		
		// A metered card job needs capture only for email, toll, tip or PPL; the fuller field set
		// below applies to unmetered card jobs.
		boolean requireCardFieldsAll = ClientConfig.getInstance().getCard().getBooking().getCaptureEmail()
				                || ClientConfig.getInstance().getCard().getBooking().getCaptureToll() || ClientConfig.getInstance().getCard().getBooking().getCaptureTip() 
				                || ClientConfig.getInstance().getCard().getBooking().getCapturePPL();
		
		if (requireMeter && requireCard && requireCardFieldsAll)
			return true;
		
		// The booking's own config plays the same role for metered non-card jobs.
		boolean requireFieldsAll = mBooking.getConfig().getCaptureEmail() || mBooking.getConfig().getCaptureToll() || mBooking.getConfig().getCaptureTip() || mBooking.getConfig().getCapturePPL(); 
		
		if (requireMeter && !requireCard && requireFieldsAll)
			return true;	
							
		boolean requireAllCardFields =  ClientConfig.getInstance().getCard().getBooking().getCaptureExtras() || ClientConfig.getInstance().getCard().getBooking().getCaptureToll() || ClientConfig.getInstance().getCard().getBooking().getCaptureTip() 
                || ClientConfig.getInstance().getCard().getBooking().getCapturePPL() || ClientConfig.getInstance().getCard().getBooking().getCaptureWait() != 0
                || ClientConfig.getInstance().getCard().getBooking().getCaptureMileage() || ClientConfig.getInstance().getCard().getBooking().getPaymentVoucher() != 0
                || ClientConfig.getInstance().getCard().getBooking().getCaptureEmail();


		if (!requireMeter && requireCard && requireAllCardFields)
			return true;
		
		
		// Wait and voucher count as set when nonzero.
		boolean requireAllFields = mBooking.getConfig().getCaptureExtras() || mBooking.getConfig().getCaptureToll() || mBooking.getConfig().getCaptureTip() 
								|| mBooking.getConfig().getCapturePPL() || mBooking.getConfig().getCaptureWait() != 0
								|| mBooking.getConfig().getCaptureMileage() || mBooking.getConfig().getPaymentVoucher() != 0
								|| mBooking.getConfig().getCaptureEmail();
		
		if (!requireMeter && !requireCard && requireAllFields)
			return true;		
				
		return false;
	}
	
	/**
	 * Invoice capture is needed for account fields, account capture itself, or a required PIN.
	 */
	private boolean mustCaptureAccount() {
		return mustCaptureAccountFields() || isAccountCapture() || mustCapturePIN();
	}
	
	private boolean mustCapturePIN() {
		return isAccountCapture() && getAccount() != null && getAccount().getPINRequired();
	}
	



}
