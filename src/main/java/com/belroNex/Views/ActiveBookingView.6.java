package com.belroNex.Views;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.CalculatePayment;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Transaction;
import com.belroNex.API.Entities.enums.TipType;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Data.belroNexDatabase;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Meter.data.ExtraCharge;
import com.belroNex.Util.DistanceCalculator;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.ObjectRunnable;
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
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("WeakerAccess")
public class ActiveBookingView extends belroNexBaseView implements IMeterListener,
		belroNexPaymentRunnable {

	belroNexActivity.ShowBookingForm	mData;

	private AtomicBoolean			mIsCompleting	= new AtomicBoolean(false);
	private double					mTotalPaid;
	private PaymentCapture			mPaymentCaptureData;

	private List<Transaction>		mTransactions	= new ArrayList<>();
	private AtomicBoolean			mPriceInitialized = new AtomicBoolean(false);

	private long mAutoArriveTimestamp;

	private ICompleteButtonEnable mCompleteButtonEnableCallback;
	private int mLastpaymentId;
	private boolean mDroppingOff;
	private ExtraCharge[] mExtraCharges;

	/**
	 * The object is created once. Its booking settings are refreshed on every call.
	 */
	private void ensurePaymentCaptureData () {
		if (mPaymentCaptureData == null) {
			mPaymentCaptureData = new PaymentCapture();
		}
		mPaymentCaptureData.setBooking(getConfig(), getAccount(), mBooking.getPaymentType(), mBooking.getCurrentPaymentType(),
				getMeterEnabled(), mCalculator, mBooking.getSharedSegments(), mBooking.getSegment());
	}

	private Button	mMadeContactJobCompleteButton;
	private FareCalculator mCalculator;
	private DistanceCalculator mDistanceCalculator;
	private Booking	mBooking	= null;
	private CalculatePayment mPaymentTotals = null;

	private boolean		mComplete	= false;
	private AtomicBoolean mCompleteButtonPost = new AtomicBoolean(false);

	/**
	 * Disabling takes effect at once, on the UI thread, and cancels any pending enable. Enabling
	 * waits 3000 ms, and compareAndSet keeps at most one enable posted.
	 */
	protected void enableCompleteButton(boolean value) {
		if (!value) {
			if (mMadeContactJobCompleteButton.isEnabled()) {
				removeCallbacks(mCompleteButtonRunnable);
				mCompleteButtonPost.set(false);
				Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this) {
					@Override
					public void run() {
						mParent.get().mMadeContactJobCompleteButton.setEnabled(false);
						if (mParent.get().mCompleteButtonEnableCallback != null) {
							mParent.get().mCompleteButtonEnableCallback.enableCompleteButton(false);
						}
					}
				});
			}
		} else {
			if (mCompleteButtonPost.compareAndSet(false, true)) {
				postDelayed(mCompleteButtonRunnable, 3000);
			}
		}
	}

	protected boolean getMadeContactEnabled() {
		// Always true unless the calculator is a meter. In that case it depends on
		// canChangeState().
		return mCalculator != null && mCalculator.isMeter() ? mCalculator.canChangeState() : true;
	}

	private void ensureCompleteBooking () {
		if (mBooking.getMeterEnabled()) {
			if (mCalculator != null) {
				mCalculator.Completed();
			}
		}
		// The meter notifier is hidden only when no payment device has been pushed.
		if (PushedConfig.getInstance().getPaymentDevice() == null) {
			showMeterNotifier(false);
		}
	}

	private void calculatePaymentDetail(final ObjectRunnable<PaymentDetail> callback) {
		final Booking booking = mBooking;
		if (booking == null) {
			return;
		}
		// Transactions are fetched only on the first call, or on every call for a shared booking.
		// A failed fetch resets the flag at 135 so that the next call tries again.
		if (booking != null && (mPriceInitialized.compareAndSet(false, true) || booking.isShared())) {
			Service().API().transactions(booking.getID(), R.string.loader_default_message,
					new WeakResponseRunnable<Transaction[], ActiveBookingView>(
							this) {
				@Override
				public void run(APIResponse<Transaction[]> data) {
					if (data != null && data.succeded()) {
						if (data.getResponse() != null) {
							mTotalPaid = 0;
							for (Transaction t : data.getResponse()) {
								// For a shared booking only successful transactions of the current
								// segment count toward mTotalPaid. Otherwise every successful
								// transaction counts.
								if (t.isSuccesfull() && (!booking.isShared() || t.getData().getSegment() == booking.getSegment())) {
									mTotalPaid += t.getAmout();
								}
							}
						} else {
							mTotalPaid = 0;
						}
						populateTransactions(data.getResponse());
					} else {
						mPriceInitialized.set(false);
					}
					if (callback != null) {
						callback.run(calculatePaymentDetailInternal());
					}
				}
			});
		} else {
			if (callback != null) {
				callback.run(calculatePaymentDetailInternal());
			}
		}
	}

	/**
	 * Merges by getRef(). A held transaction with the same ref is replaced in place. An unseen ref
	 * is inserted at its index in the response. A null array leaves the list unchanged.
	 */
	private void populateTransactions(Transaction[] transactions) {
		if (transactions == null) {
			return;
		}
		HashMap<String, Integer> map = new HashMap<>();
		for (int i = 0; i < mTransactions.size(); i++) {
			map.put(mTransactions.get(i).getRef(), i);
		}
		for (int i = 0; i < transactions.length; i++) {
			Transaction t = transactions[i];
			if (map.containsKey(t.getRef())) {
				mTransactions.set(map.get(t.getRef()), t);
			} else {
				mTransactions.add(i, t);
			}
		}
	}

	/**
	 * Needs mPaymentCaptureData to be set, as ensurePaymentCaptureData does, whenever the meter
	 * does not supply a value. Returns null if there is no booking.
	 */
	private PaymentDetail calculatePaymentDetailInternal() {
		if (mBooking == null) {
			return null;
		}
		boolean hasMeter = mBooking.getMeterEnabled() && mCalculator != null;

		int e = getExtras(hasMeter);

		int toll = 0;
		if (hasMeter && mCalculator.isMeterEnabled()) {
			toll = mMath.toInt(mCalculator.getTolls());
		} else if (mPaymentCaptureData.hasToll(mBooking.getSegment())) {
			toll = mMath.toInt(mPaymentCaptureData.getToll(mBooking.getSegment()).doubleValue());
		}

		// Tip comes from the meter first, then from the captured tip for this segment. If it is
		// still zero, a percentage tip is computed at 218.
		int tip = 0;
		if (hasMeter && mCalculator.isMeterEnabled()) {
			tip = mMath.toInt(mCalculator.getTip());
		}
		if (tip == 0) {
			if (!mPaymentCaptureData.hasTip(mBooking.getSegment())) {
				tip = 0;
			} else {
				tip = mMath.toInt(mPaymentCaptureData.getTip(mBooking.getSegment()).doubleValue());
			}
		}

		int sc = 0;
		if ((hasMeter && mCalculator.isMeterEnabled()) || PushedConfig.getInstance().getPIM() != null) {
			sc = mMath.toInt(mCalculator.getSurcharge(mBooking.isShared()));
		}
		int wc = 0;
		if (hasMeter && mCalculator.shouldIncludeWaitPrice()) {
			wc = mMath.toInt(mCalculator.getPriceWaitCharge(mBooking.getSegment(),
					mCalculator.getExcludeAfterPOBWaittimePrice(true)));
		}
		int fare = 0;
		if (hasMeter) {
			fare = mMath.toInt(mCalculator.getPrice());
		} else if (!mPaymentCaptureData.hasFare(mBooking.getSegment())) {
			if (mPaymentTotals != null) {
				fare = mMath.toInt(mPaymentTotals.getPriceTotal()) - (tip + toll);
			} else if (mBooking.getPayment() != null) {
				fare = mMath.toInt(mBooking.getPayment().getPrice());
			} else {
				fare = 0;
			}
		} else {
			fare = mMath.toInt(mPaymentCaptureData.getFare(mBooking.getSegment()).doubleValue());
		}

		if (tip == 0 && mBooking.getPayment() != null
				&& mBooking.getPayment().getTipType() == TipType.PERCENTAGE
				&& mBooking.getPayment().getTip() > 0) {
			// The percentage base is the integer sum divided by 100.0. For example, fare 1000 plus
			// toll 200, with no extras, wait or surcharge, passes 12.0.
			tip = mMath.toInt(mBooking.getPayment().getTipValue((fare + toll + e + wc + sc) / 100.0));
		}

		PaymentDetail paymentDetail = new PaymentDetail(fare, wc,
				toll, tip, e, sc, mBooking.isShared() ? 0 : mMath.toInt(mTotalPaid), ExtraCharge.getDetailedExtrasJSON(
				mBooking.getSegment(),
				hasMeter ? mCalculator.getExtrasList() : mExtraCharges));
		return paymentDetail;
	}

	/**
	 * An existing authorized transaction is first saved with the grand total. The response then
	 * decides the next step.
	 */
	protected void showCreditCard(final boolean bypassRules) {
		calculatePaymentDetail(new WeakObjectRunnable<ActiveBookingView, PaymentDetail>(this) {
			@Override
			public void run(final PaymentDetail data) {
				final Transaction authorized = getAuthorizedTransaction();
				if (authorized != null) {
					mParent.get().finishAuthorizedTransaction(data, authorized, new WeakObjectRunnable<ActiveBookingView, Transaction>(mParent.get(), data) {
						@Override
						public void run(Transaction authorized) {
							PaymentDetail data = (PaymentDetail) mData;
							mParent.get().processAuthorizedTransactionResponse(authorized, data, bypassRules);
						}
					});
				} else {
					mParent.get().processAuthorizedTransactionResponse(authorized, data, bypassRules);
				}
			}
		});
	}

	/**
	 * null opens card entry. An unsuccessful transaction asks for a payment type. A successful one
	 * goes to payment with no card data.
	 */
	private void processAuthorizedTransactionResponse(Transaction authorized, PaymentDetail data, boolean bypassRules) {
		if (authorized == null) {
			showCreditCardView(bypassRules, data);
		} else if (!authorized.isSuccesfull()) {
			showChoosePaymentTypeDialog(bypassRules);
		} else {
			processPayment(null, false, null);
		}
	}

	/**
	 * Returns the first authorized transaction in list order.
	 */
	private Transaction getAuthorizedTransaction() {
		if (mTransactions == null || mTransactions.size() == 0) {
			return null;
		}
		for (Transaction t : mTransactions) {
			if (t.isAuthorized()) {
				return t;
			}
		}
		return null;
	}

	private void finishAuthorizedTransaction(final PaymentDetail data, final Transaction authorized,
											 final ObjectRunnable<Transaction> callback) {
		// The callback gets null here, which leads on to card entry.
		if (authorized == null || Service() == null|| mBooking == null) {
			if (callback != null) {
				callback.run(null);
			}
			return;
		}

		authorized.setAmount(data.getGrandTotal());

		Service().API().saveTransaction(mBooking.getPermId(), authorized,
				R.string.loader_default_title,
				new WeakResponseRunnable<Transaction, ActiveBookingView>(this) {
					@Override
					public void run(APIResponse<Transaction> data) {
						if (data != null && data.succeded()) {
							if (callback != null) {
								callback.run(data.getResponse());
							}
						} else {
							// On a failed save the callback still receives the original
							// transaction, so the flow goes on with it.
							mParent.get().Service().showError(data);
							if (callback != null) {
								callback.run(authorized);
							}
						}
					}
				});
	}

	private void cancelAuthorizedTransaction(Transaction authorized,
											 final ObjectRunnable<Transaction> callback) {
		if (authorized == null || Service() == null|| mBooking == null) {
			if (callback != null) {
				callback.run(null);
			}
			return;
		}

		Service().API().cancelTransaction(mBooking.getPermId(), authorized,
				R.string.loader_default_title,
				new WeakResponseRunnable<Transaction, ActiveBookingView>(this) {
					@Override
					public void run(APIResponse<Transaction> data) {
						if (data != null && data.succeded()) {
							if (callback != null) {
								callback.run(data.getResponse());
							}
						} else {
							mParent.get().Service().showError(data);
						}
					}
				});
	}

	private void showCreditCardView(final boolean bypassRules, PaymentDetail data) {
		showMeterNotifier(true);
		Service().showCardView(true, data.getTotal(), data.getTolls(), data.getTip(), data.getExtras(),
				ClientConfig.getInstance().getCard().getBooking() != null &&
						ClientConfig.getInstance().getCard().getBooking().getCaptureTip(),
				new WeakObjectRunnable<ActiveBookingView, CardView.CardPaymentResult>(
						this) {
					@Override
					public void run(CardView.CardPaymentResult data) {
						// A non-null result with a booking goes to payment. Otherwise a metered
						// booking is reverted: a meter is uncompleted, anything else resumes its
						// job.
						Service().setDisableShowMeterTimer(false);
						if (mParent.get().mBooking != null && data != null) {
							mParent
									.get()
									.processPayment(null, data.Tip, 0, 0,
											data.Number, data.AccountId, data.AccountCardId,
											data.Ownername,
											data.ExpirationMonth,
											data.ExpirationYear, data.Cvv, data.CardData, 0,
											data.Print, bypassRules, 0, data.ResponseCallback);
						} else {
							if (mParent.get().mCalculator != null && mParent.get().mBooking != null && mParent.get().mBooking.getMeterEnabled()) {
								if (mParent.get().mCalculator != null && mParent.get().mCalculator.isMeter()) {
									mParent.get().mCalculator.Uncompleted();
								} else {
									mParent.get().mCalculator.ResumeJob();
								}
								mParent.get().showMeterNotifier(false);
								if (mParent.get().mCalculator != null && mParent.get().mCalculator.isAvailable()) {
									mParent.get().Service().showActiveBookingMeterView();
								}
								if (mParent.get().mCalculator != null && mParent.get().mCalculator.isMeter()) {
									mParent.get().enableCompleteButton(true);
								}
							}
						}
						// The card result is cleared after its fields have been passed on, on
						// every path.
						if (data != null) {
							data.clear();
						}
					}
				});
	}

	private void complete(boolean metered) {
		if (mDistanceCalculator != null) {
			mDistanceCalculator.Stop();
		}
		hideKeybord();
		if (mBooking != null && Service() != null) {
			// With a summary, completion goes through the payment flow, with mComplete marking it.
			// Otherwise the booking is completed directly.
			if (shouldShowSummary()) {
				mComplete = true;
				makePaymentInternal(metered);
			} else {
				completeInternal(metered);
			}
		}
	}

	private void completeInternal(boolean metered) {
		// Stops a second complete request while one is in flight. The flag is cleared when the
		// response is handled.
		if (!mIsCompleting.compareAndSet(false, true)) {
			return;
		}
		final boolean hasMeter = mBooking.getMeterEnabled() && mCalculator != null;
		int meters = hasMeter ? mCalculator.getMeters() : 0;
		// If the meter reports 0 metres, the distance calculator's count is used instead.
		if (mCalculator.isMeter() && meters == 0) {
			meters = (mDistanceCalculator != null ? mDistanceCalculator.getMeters() : 0);
		}
		// Read before the request, so the receipt decision uses the value from submission time.
		final boolean isPrepaid = mBooking.getPaymentPrepaid();
		Service().API().complete(mBooking.getID(), meters, 0,
				mBooking.getCallLogs(getContext()), metered,
				R.string.loader_default_title,
				new WeakResponseRunnable<Booking, ActiveBookingView>(this) {
					@Override
					public void run(final APIResponse<Booking> data) {
						mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(mParent.get(), data) {
							@Override
							public void run() {
								if (data != null && data.succeded()) {
									if (mBooking != null) {
										// The local status is set to COMPLETED. The server's
										// booking, when present, is the one stored.
										mBooking.setStatus(BookingStatus.COMPLETED.name().toUpperCase());
									}
									Booking booking;
									if (data.getResponse() != null) {
										booking = data.getResponse();
									} else {
										booking = mBooking;
									}
									
									if (booking != null) {
										if (mCalculator != null && mCalculator.isMeter() && mCalculator.getCurrentMeterData() != null) {
											booking.setExternalTripId(mCalculator.getCurrentMeterData().ExternalTripId);
										}
										belroNexDatabase.getInstance().createBooking(booking);
										mIsCompleting.set(false);
										printReceipt(booking.getID(), isPrepaid);
									}
								} else {
									mIsCompleting.set(false);
									mParent.get().Service().showError(data);
								}
								// The complete button is re-enabled, after the delay, whatever the
								// outcome.
								enableCompleteButton(true);
							}
						});
					}
				});
	}

	private void printReceipt(final int id, boolean isPrepaid) {
		// Receipts apply only when a printer exists and the booking is not prepaid. Auto receipt
		// prints without asking.
		if (Service().hasPrinter() && !isPrepaid) {
			if ((ClientConfig.getInstance().getAutoReceipt())) {
				Service().printReceipt(id);
			} else {
				new belroNexAlertDialog(Service())
						.setCancelable(false)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.active_booking_print_title)
						.setPositiveButton(R.string.active_booking_print_YES,
								new WeakDialogInterfaceOnClickListener<ActiveBookingView>(
										this) {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										View().Service()
												.printReceipt(id);
									}
								})
						.setNegativeButton(R.string.active_booking_print_NO,
								new WeakDialogInterfaceOnClickListener<ActiveBookingView>(
										this) {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										((ActiveBookingView) View()).endBooking(id);
									}
								}).show();
			}
		} else {
			endBooking(id);
		}
	}

	/**
	 * Dismisses the meter view or this view, depending on the booking's meter flag.
	 */
	private void endBooking(int id) {
		if (mBooking != null) {
			Service().ensureActiveNotVisible(
					mBooking.getMeterEnabled()
							? ActiveBookingMeterView.class
							: ActiveBookingView.class, id);
		}
	}

	protected void madecontact(final int tipType, final int tip, final int extrasId, final boolean overrideProblem) {
		mLastpaymentId = 0;
		// A ticket is shown only for the first pickup when the booking config asks for one.
		if (mBooking.getConfig().getShowTicket() && mBooking.getPickupOrder() == 1) {
			Service().showTicketView(false);
			enableCompleteButton(true);
		} else {
			// A shared booking whose segment count has reached its pickup order is a drop-off. The
			// meter job is ended and payment is handled before made-contact is sent.
			if (mBooking.isShared() && mBooking.getSharedSegments() >= mBooking.getPickupOrder()) {
				if (mCalculator != null) {
					mCalculator.EndJob(true);
				}
				mDroppingOff = true;
				if (shouldShowPaymentTypeSelector()) {
					showChoosePaymentTypeDialog(overrideProblem);
				} else if (mustCapture(mBooking.getPaymentType())) {
					createPayment(mBooking.getPaymentType(), null, overrideProblem);
				} else {
					madecontactInternal(tipType, tip, extrasId, overrideProblem);
				}
			} else {
				madecontactInternal(tipType, tip, extrasId, overrideProblem);
			}
		}
	}

	private void madecontactInternal(int tipType, int tip, int extrasId, boolean overrideProblem) {
		Service().API().madecontact(mBooking.getID(), mBooking.getCallLogs(getContext()),
				tipType, tip, extrasId, overrideProblem, mAutoArriveTimestamp,
				R.string.loader_default_title,
				new WeakResponseRunnable<Booking, ActiveBookingView>(this) {
					@Override
					public void run(final APIResponse<Booking> data) {
						// Cleared as soon as any response arrives, before the UI-thread dispatch.
						mParent.get().mDroppingOff = false;
						mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(mParent.get(), data) {
							@Override
							public void run() {
								mParent.get().madecontactResponse(data);
							}
						});
					}
				});
	}
}
