package com.belroNex.Views;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Area;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.CalculatePayment;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Transaction;
import com.belroNex.API.Entities.Type;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.Entities.enums.DisplayMileageType;
import com.belroNex.API.Entities.enums.DisplayType;
import com.belroNex.API.Entities.enums.MeterFallback;
import com.belroNex.API.Entities.enums.RequireSignature;
import com.belroNex.API.Entities.enums.SignatureDisplayType;
import com.belroNex.API.Entities.enums.StatusProviderAction;
import com.belroNex.API.PaymentType;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Data.belroNexDatabase;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.DistanceCalculator;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.MeterEventsQueue;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.PIM.belroNexPaymentData;
import com.belroNex.Util.PIM.belroNexPaymentRunnable;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.statusprovider.Status;
import com.belroNex.View.Data.DestionationUpdate;
import com.belroNex.Widgets.PriceEditText;
import com.belroNex.Widgets.belroNexAlertDialog;
import com.belroNex.domain.booking.model.BookingStatus;
import com.belroNex.domain.meter.PaymentCapture;
import com.belroNex.domain.payment.TransactionResult;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActiveBookingView extends belroNexBaseView implements
		IMeterListener, belroNexPaymentRunnable {

	public static interface ICompleteButtonEnable {
		void enableCompleteButton(boolean enabled);
	}

	private FareCalculator mCalculator;

	private AtomicBoolean mIsCompleting = new AtomicBoolean(false);
	private AtomicBoolean mIsCompleted = new AtomicBoolean(false);
	private List<Transaction> mTransactions = new ArrayList<Transaction>();

	private Booking mBooking;
	private Location mFirstBookingPickupLocation;

	private DistanceCalculator mDistanceCalculator;

	private long mAutoArriveTimestamp;

	private String mComment;

	private String mChangedPaymentType;

	private boolean mCurrentFreeAvailability;

	private boolean mPayment;

	private CalculatePayment mPaymentTotals;
	private EditText mVoucherText, mAccountText, mAccountPINText,
			mEmailText, mPPLEditText, mExtrasEditorText, mWaitingEditText;
	private PriceEditText mFareEditText, mExtrasEditText, mTollEditText, 
			mTipEditText;
	private PriceEditText mMileageEditText;
	private Button mFreeButton, mEtaButton;
	private LinearLayout mInstructionsContainer, mPaymentContainer,
			mTotalContainer;
	private RelativeLayout mDetailsContainer;

	private belroNexPaymentData mPaymentData;
	private TransactionResult mSavedTransaction;
	private Type mSelectedPrepaidType;
	private PaymentCapture mPaymentCaptureData;
	private double mTotalPaid;
	private AtomicBoolean mPriceInitialized = new AtomicBoolean(false);
	private short mCurrentView;
	private Booking mSwitchAccountBookingData;
	private boolean mComplete = false;

	private boolean mInfoShowed = false;

	private ICompleteButtonEnable mCompleteButtonEnableCallback;

	private void showMiddleButton(Button button) {
		mFreeButton.setVisibility(View.GONE);
		mEtaButton.setVisibility(View.GONE);
		if (button != null) {
			button.setVisibility(View.VISIBLE);
		} else {
			// When no button is given, the ETA button is made INVISIBLE rather than GONE, so the
			// middle slot keeps its layout space.
			mEtaButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		hideKeybord();
		// mCurrentView 3 steps back to view 2 while the current payment type still needs capture.
		// Otherwise the chosen payment type is dropped and the flow returns to the meter, or to
		// view 0 with distance tracking restarted.
		if (mCurrentView == 3) {
			if (mBooking != null) {
				if (mBooking.isShared() && PIMManager.getInstance() != null
						&& mCalculator != null)
					mCalculator.setSegmentPayment(mBooking.getSegment(), false);
				if (checkMustCapture(mBooking.getCurrentPaymentType()))
					showView((short) 2);
				else {
					clearPaymentType();
					if (mBooking.getMeterEnabled() && mCalculator != null) {
						showMeterNotifier(false);
						if (!ensurePaymentTypeSelector(false))
							if (mCalculator != null
									&& mCalculator.isAvailable())
								Service().showActiveBookingMeterView();
					} else {
						if (mDistanceCalculator != null)
							mDistanceCalculator.Start(mBooking);
						showView((short) 0);
					}
				}
			}
		} else if (mCurrentView == 1) {
			showView((short) 0);
		} else if (mCurrentView != 0) {
			mInfoShowed = false;
			mComment = null;
			mPaymentTotals = null;
			mFareEditText.clear();
			mExtrasEditText.clear();
			mExtrasEditorText.setText("");
			mTollEditText.clear();
			mTipEditText.clear();
			mPPLEditText.setText("");
			mWaitingEditText.setText("");
			mAccountText.setText("");
			mAccountPINText.setText("");
			mVoucherText.setText("");
			mMileageEditText.clear();
			mEmailText.setText("");
			mComment = null;
			showView((short) 0);
			clearPaymentType();
			if (mCalculator != null && mBooking != null
					&& mBooking.getMeterEnabled()) {
				mCalculator.setCapture(false);
				showMeterNotifier(false);
				Service().showActiveBookingMeterView();
			} else if (mDistanceCalculator != null)
				mDistanceCalculator.Start(mBooking);
			if (mCalculator != null) {
				mCalculator.Uncompleted();
				if (mCalculator.isMeterAvailable())
					showMeterNotifier(false);
			}
			ensurePaymentTypeSelector(false);
		}
	}

	private void clearPaymentType() {
		mChangedPaymentType = null;
		if (mBooking != null)
			mBooking.clearCurrentPayment();
	}

	public void clear() {
		mComplete = false;
		mPaymentData = null;
		mIsCompleted.set(false);
		mAutoArriveTimestamp = 0;
		mTransactions.clear();
		Service().setTestMode(false);
		if (belroNexMeterManager.getInstance() != null)
			belroNexMeterManager.getInstance().clearData();
		if (PIMManager.getInstance() != null)
			PIMManager.getInstance().clearData();
		if (mDetailsContainer != null) {
			clearDetails();
			mDetailsContainer.setVisibility(View.VISIBLE);
			mInstructionsContainer.setVisibility(View.GONE);
			mPaymentContainer.setVisibility(View.GONE);
			mTotalContainer.setVisibility(View.GONE);
		}
		// This uses mBooking.getID(), so it must run before mBooking is nulled below.
		if (mBooking != null && mBooking.shouldStartEnabled()
				&& mCalculator != null) {
			mCalculator.Stop();
			belroNexDatabase.getInstance().clearRoutes(mBooking.getID());
		}
		mCurrentFreeAvailability = false;
		mBooking = null;
		mFirstBookingPickupLocation = null;
		showMeterNotifier(false);
		if (Service() != null)
			Service().setDisableShowMeterTimer(false);
		mChangedPaymentType = null;
		// Open dialogs are closed on the UI thread, and only when the service has no printer.
		if (Service() != null && !Service().hasPrinter())
			Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this) {
				
				@Override
				public void run() {
					belroNexAlertDialog.close();
					
				}
			});

		Service().AudioPrompt().clear();
		mSavedTransaction = null;
		mSelectedPrepaidType = null;
		mPaymentCaptureData = null;
		mTotalPaid = 0;
		mPriceInitialized.set(false);
		mSwitchAccountBookingData = null;

		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("RELEASING COMPLETE");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		// The completing flag is released near the end of clear(), after the booking state has
		// been reset.
		mIsCompleting.set(false);

		if (MeterEventsQueue.getInstance() != null)
			MeterEventsQueue.getInstance().release();
	}

	private static final Object LOCK_FINISH = new Object();

	public void finishBooking(final boolean bypassRules,
			boolean checkStatus, ICompleteButtonEnable completeButtonEnableCallback) {
		// LOCK_FINISH is static, so finish requests from every instance are serialised. The
		// callback is stored before delegating so that enableCompleteButton reaches the caller's
		// button. Async callbacks run after the lock is released.
		synchronized (LOCK_FINISH) {
			mCompleteButtonEnableCallback = completeButtonEnableCallback;
			finishBooking(bypassRules, checkStatus);
		}
	}

	private void finishBooking(final boolean bypassRules, boolean checkStatus) {
		if (mBooking == null)
			return;

		// The button stays disabled while a request or dialog is pending. The callbacks below
		// re-enable it once the user or the server has answered.
		enableCompleteButton(false);
		// Finishing walks the booking status: ENROUTE marks arrival, ARRIVED makes contact, and
		// any other status runs payment and completion.
		if (BookingStatus.ENROUTE.name().equalsIgnoreCase(
				mBooking.getStatus()))
			arrived(bypassRules);
		else if (BookingStatus.ARRIVED.name().equalsIgnoreCase(
				mBooking.getStatus())) {
			// A destination is required only when config demands it and none is stored, meaning no
			// data or destinationId 0. A null zone or area from the picker is sent as ID 0.
			if (Service().PushedConfig().getRequireBookingDestination()
					&& (mBooking.getData() == null || mBooking.getData()
							.getDestinationId() == 0))
				Service().showDestionationUpdateView(true,
						new DestionationUpdate<ActiveBookingView>(this) {

							@Override
							public void run(Zone zone, Area area, int fare) {
								madecontact(zone != null ? zone.getID() : 0,
										area != null ? area.getID() : 0, fare,
										bypassRules);
								ActiveBookingView.this.Service()
										.showPreviousView(DestionationUpdateView.class);
							}
						}, new WeakRunnable<ActiveBookingView>(this) {

							@Override
							public void run() {
								enableCompleteButton(true);
							}
						}, 2, true);
			else if (mBooking.getDropOff()
					&& mBooking.getConfig().getRequireSignature() == RequireSignature.YePerVia)
				showDropOffSignature(bypassRules);
			else
				madecontact(0, 0, 0, bypassRules);
		} else {
			if (mBooking != null && mBooking.getMeterEnabled()
					&& mCalculator != null) {
				// The first finish with a meter only asks the calculator for payment. The next
				// step runs from its callback, and only when it reports true.
				if (!mCalculator.getPayment()) {
					mCalculator
							.Payment(bypassRules,
									new WeakObjectRunnable<ActiveBookingView, Boolean>(
											this) {

										@Override
										public void run(Boolean object) {
											enableCompleteButton(true);
											if (object) {
												if (PIMManager.getInstance() != null
														&& checkMustCapture(mBooking
																.getCurrentPaymentType())
														&& !ClientConfig
																.getInstance()
																.getForcePaymentSelector())
													showView((short) 2);
												else
													ensurePaymentTypeSelector(bypassRules);
											}
										}
									});
					return;
				} else if (mCalculator.isMeter()
						&& !mCalculator.isMeterEnabled()
						&& ClientConfig.getInstance().getMeterFallback() == MeterFallback.Required) {
					new belroNexAlertDialog(Service())
							.setCancelable(false)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.active_booking_meter_required_title)
							.setMessage(R.string.active_booking_meter_required)
							.setPositiveButton(R.string.api_error_ok, null)
							.show();
					return;
				} else
					mCalculator.EndJob(true);
			} else if (!mPayment) {
				if (mDistanceCalculator != null)
					mDistanceCalculator.Stop();
				if (mBooking != null) {
					int meters = mDistanceCalculator != null ? mDistanceCalculator
							.getMeters() : 0;

					Service()
							.API()
							.payment(
									mBooking.getID(),
									meters,
									meters,
									0,
									bypassRules,
									R.string.loader_default_title,
									new WeakResponseRunnable<Booking, ActiveBookingView>(
											this) {

										@Override
										public void run(
												APIResponse<Booking> response) {
											if (response != null
													&& response.succeded()) {
												mParent.get().mPayment = true;
												if (response.getResponse() != null
														&& response
																.getResponse()
																.getReload())
													mParent.get()
															.Service()
															.loadBookingsDetails(
																	response.getResponse(),
																	new WeakObjectRunnable<ActiveBookingView, Boolean>(
																			mParent.get()) {

																		@Override
																		public void run(
																				Boolean object) {
																			mParent.get()
																					.enableCompleteButton(
																							true);
																			mParent.get()
																					.setCompleteButtonText();
																			ensurePaymentTypeSelector(bypassRules);
																		}
																	});
												else {
													mParent.get()
															.enableCompleteButton(
																	true);
													mParent.get()
															.setCompleteButtonText();
													ensurePaymentTypeSelector(bypassRules);
												}
											} else {
												mParent.get().Service()
														.showError(response);
												mParent.get()
														.enableCompleteButton(
																true);
											}
										}
									});
				}
				return;
			}
			// The status-provider check runs only after the payment step, so a blocked finish
			// still leaves any payment already posted.
			if (checkStatus && !allowFinish()) {
				enableCompleteButton(true);
				return;
			}
			if (mDistanceCalculator != null)
				mDistanceCalculator.Stop();
			// Prepaid bookings complete directly. Invoice bookings create a payment once, then
			// capture or pay. Every other type picks among card, meter, PIM, prepaid card,
			// selector or plain completion.
			if (mBooking.getPaymentPrepaid())
				complete(bypassRules);
			else if (mBooking.getPaymentType() != null
					&& mBooking.getPaymentType().compareToIgnoreCase(
							PaymentType.INVOICE.getValue()) == 0) {
				if (mBooking != null && mBooking.getPayment() == null)
					createPayment(PaymentType.INVOICE.getValue(), null,
							bypassRules);
				else if (checkMustCapture(mBooking.getCurrentPaymentType()))
					showView((short) 2);
				else
					makePayment(bypassRules);
				enableCompleteButton(true);
			} else {
				enableCompleteButton(true);
				if (mCalculator != null && mCalculator.isMeterEnabled()
						&& mCalculator.getPaymentType() == PaymentType.CARD)
					createPayment(PaymentType.CARD.getValue(), null,
							bypassRules);
				else if (mCalculator != null && mCalculator.isMeterEnabled()
						&& PushedConfig.getInstance().getPaymentDevice() == null) {
					if (!ensurePaymentTypeSelector(bypassRules))
						createPayment(mBooking.getPaymentType(), null,
								bypassRules);
				} else if (PIMManager.getInstance() != null) {
					if (shouldShowPaymentTypeSelector())
						ensurePaymentTypeSelector(bypassRules);
					else
						createPayment(PaymentType.CASH.getValue(), null,
								bypassRules);
				} else if (isPrepaidCardAccount())
					createPayment(mBooking.getPaymentType(), null, bypassRules);
				else if (shouldShowPaymentTypeSelector())
					showChoosePaymentTypeDialog(bypassRules);
				else {
					// && binds tighter than ||, so this reads (meter enabled and calculator
					// present) or mustCapture(type).
					if (mBooking.getMeterEnabled() && mCalculator != null
							|| mustCapture(mBooking.getPaymentType())) {
						createPayment(mBooking.getPaymentType(), null,
								bypassRules);
					} else
						complete(bypassRules);
				}
			}
		}
	}

	private boolean shouldShowPaymentTypeSelector() {
		return hasPaymentsAvailable() || isSwitchAvailable();
	}

	/**
	 * This is true only for cash bookings, while isSwitchAvailable is true only for non-cash ones.
	 * Together they decide whether the selector is offered.
	 */
	private boolean hasPaymentsAvailable() {
		return mBooking.getPaymentType() != null
				&& mBooking.getPaymentType().equalsIgnoreCase(
						PaymentType.CASH.getValue())
				&& (shouldShowCardPayment() || showShowSMSPayment()
						|| isShowDigitalPayments()
						|| ClientConfig.getInstance().isPrepaidEnabled()
						|| mSavedTransaction != null || mBooking.getConfig()
						.getSwitchCashToAccount());
	}

	private boolean showShowSMSPayment() {
		return mBooking != null && mBooking.getConfig().getSmsPayments() && mBooking.getPaymentType()
				.equalsIgnoreCase(PaymentType.CASH.getValue());
	}

	private boolean isSwitchAvailable() {
		return mBooking.getPaymentType() != null
				&& !mBooking.getPaymentType().equalsIgnoreCase(
						PaymentType.CASH.getValue())
				&& ((mBooking.getConfig().getSwitchAvailable() && mBooking
						.getPaymentProcess())
						|| PushedConfig.getInstance().isVerifone() || PushedConfig
						.getInstance().isVerifonePIM());
	}

	private boolean shouldShowCardPayment() {
		return ClientConfig.getInstance().hasAnyCard();
	}

	public boolean allowFinish() {
		if (Service().getStatusProvider() != null
				&& Service().PushedConfig().getStatusProviderAction() == StatusProviderAction.GenerateStreetBooking
				&& Service().getStatusProvider().getStatus() == Status.Offline) {
			showStateProviderNotAllowed();
			return false;
		} else
			return true;
	}

	private void showStateProviderNotAllowed() {
		Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this) {

			@Override
			public void run() {
				new belroNexAlertDialog(Service())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(
								R.string.active_booking_status_provider_not_allowed_title)
						.setMessage(
								R.string.active_booking_status_provider_not_allowed_message)
						.setPositiveButton(
								R.string.active_booking_status_provider_not_allowed_ok,
								null).show();
			}
		});
	}

	private void showDropOffSignature(final boolean bypassRules) {
		showMeterNotifier(true);
		// This reads mPaymentCaptureData without a null check, and clear() nulls it, so capture
		// data must be set again before a drop-off signature.
		int waiting = mPaymentCaptureData.hasWaiting(mBooking.getSegment()) ? mPaymentCaptureData
				.getWaiting(mBooking.getSegment()).intValue() : 0;
		final boolean useMeter = mBooking.getMeterEnabled()
				&& mCalculator != null;

		// Price falls back in order: meter total, then calculated totals, then the booking's
		// payment, then 0. Cost below follows the same chain.
		double price = useMeter ? mCalculator.getTotalPrice()
				: mPaymentTotals != null ? mPaymentTotals.getPriceTotal()
						: mBooking.getPayment() != null ? mBooking.getPayment()
								.getPrice() : 0;

		double cost = useMeter ? mCalculator.getTotalCost()
				: mPaymentTotals != null ? mPaymentTotals.getCostTotal()
						: mBooking.getPayment() != null ? mBooking.getPayment()
								.getCost() : 0;

		// With a meter, config picks actual or charged distance. Without one, captured mileage for
		// the segment wins, then tracked meters converted to distance units, then 0.
		double mileage = useMeter ? mBooking.getConfig()
				.getDisplayMileageType() == DisplayMileageType.ACTUAL ? mCalculator
				.getDistance() : mCalculator.getChargedDistance()
				: !mPaymentCaptureData.hasMileage(mBooking.getSegment()) ? mDistanceCalculator != null ? FareCalculator
						.toUnitDistance(mDistanceCalculator.getMeters()) : 0
						: mPaymentCaptureData.getMileage(mBooking.getSegment()).doubleValue();
		 
		// Cost is shown only when both the display type and the signature label are Cost. In every
		// other case the price is shown.
		double displayPrice = mBooking.getConfig().getDisplayType() == DisplayType.Cost
                && mBooking.getConfig().getRequireSignatureLabel() == SignatureDisplayType.Cost?cost:price;
		
		// The signature view gets 0 when the label is No, mileage when the display type is
		// Mileage, and otherwise displayPrice.
		Service()
				.showPaymentSignatureView(
						mBooking.getConfig().getRequireSignatureLabel() != SignatureDisplayType.No ? (mBooking
								.getConfig().getDisplayType() == DisplayType.Mileage ? mileage
								: displayPrice) : 0,
						mBooking.getConfig().getDisplayType() == DisplayType.Mileage,
						waiting,
						true,
						true,
						false,
						new WeakObjectRunnable<ActiveBookingView, byte[]>(this) {

							@Override
							public void run(byte[] object) {
								// The meter job is resumed whether or not a signature was
								// captured.
								if (mParent.get().mCalculator != null
										&& mParent.get().mBooking
												.getMeterEnabled()) {
									mParent.get().mCalculator.ResumeJob();
									mParent.get().showMeterNotifier(false);
								}
								mParent.get().processDropOffSignature(object,
										bypassRules);
							}

						});
	}

	private void processDropOffSignature(byte[] signature, boolean bypassRules) {
		Service().setOrientation(Service().getOrientation());
		// A null signature means the signature view closed without one. Only the complete button
		// is re-enabled and contact is not made.
		if (signature != null) {
			madecontact(bypassRules);
			if (mBooking.getPayment() != null)
				Service()
						.API()
						.signature(mBooking.getPayment().getID(),
								mBooking.getPickupOrder(), signature, 0,
								null);
		} else
			enableCompleteButton(true);
	}

	/**
	 * Returns true only when the selector dialog was shown. Callers use false to fall through to
	 * creating a payment directly.
	 */
	public boolean ensurePaymentTypeSelector(boolean bypassRules) {
		if (mBooking != null
				&& !mBooking.getPaymentPrepaid()
				&& (!isPrepaidCardAccount())
				&& (shouldForcePaymentTypeSelector() || shouldShowPaymentTypeSelector())) {
			showChoosePaymentTypeDialog(bypassRules);
			return true;
		} else
			return false;
	}

	/**
	 * Personal IDs are matched case-insensitively by substring, and each match needs its own
	 * client flag enabled.
	 */
	private boolean wasPrepaidCardAccount() {
		return mBooking != null
				&& mBooking.getAccount() != null
				&& mBooking.getAccount().getPersonalID() != null
				&& ((ClientConfig.getInstance().isCardOneEnabled() && mBooking
						.getAccount().getPersonalID().toLowerCase()
						.contains("cardone")) || (ClientConfig.getInstance()
						.getMJMEnabled() && mBooking.getAccount()
						.getPersonalID().toLowerCase().contains("mjm_")));
	}

	private boolean isPrepaidCardAccount() {
		return mBooking != null && mBooking.isPrepaidCardAccount();
	}

	/**
	 * A Verifone device forces the selector even when no alternative payment is available. Prepaid
	 * bookings are still excluded by ensurePaymentTypeSelector.
	 */
	private boolean shouldForcePaymentTypeSelector() {
		return ClientConfig.getInstance().getForcePaymentSelector()
				&& (shouldShowPaymentTypeSelector()
						|| PushedConfig.getInstance().isVerifone() || PushedConfig
						.getInstance().isVerifonePIM());
	}
}
