package com.belroNex.Views;
import android.location.Location;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Account;
import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Message;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Adapters.AccountFiledsAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.CyclicTransitionDrawable;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.LocationUtils;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PIM.belroNexPaymentRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.PriceEditText;
import com.belroNex.domain.booking.model.BookingStatus;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The active booking screen: payment validation, account field checks, ETA and alert handling,
 * and automatic pick-up detection.
 */
public class ActiveBookingView extends belroNexBaseView implements IMeterListener, belroNexPaymentRunnable {
	private int mETA;
	private RecyclerView mFieldsListView;
	private Button mMadeContactJobCompleteButton, mEtaButton, mInfoButton;
	private EditText mWaitingEditText, mVoucherText, mPPLEditText, mEmailText;
	private PriceEditText mExtrasEditText, mTollEditText, mTipEditText;
	private EditText mAccountText, mAccountPINText;
	private Booking mBooking = null;
	private CheckBox mVoucherCheckbox;
	private CyclicTransitionDrawable mPOBDrawable, mInfoDrawable, mETADrawable;
	private AccountFiledsAdapter mFieldsAddaper;
	private boolean mPOBStop = true, mInfoStop = true, mETAButtonStop = true;
	private int mETAPlaySound;
	private final ReentrantLock mETASoundLock = new ReentrantLock();
	private ETASoundThread mETAThread;
	/**
	 * Tick interval in milliseconds, one minute.
	 */
	private int mETADelay = 1 * 60 * 1000;
	private FareCalculator mCalculator;
	private long mLastResumeMessage = 0;

	private Handler mETAHandler;

	/**
	 * Holds the view weakly so a pending handler post does not keep it alive.
	 */
	private Runnable mETAEvent = new WeakRunnable<ActiveBookingView>(this) {
		@Override
		public void run() {
			mParent.get().etaRunnable();
		}
	};
	
	/**
	 * Holds the view weakly so a sleeping thread does not keep it alive. The reference is dropped
	 * after one run, so each thread plays at most once.
	 */
	static class ETASoundThread extends Thread {
		WeakReference<ActiveBookingView> mView;
		public ETASoundThread(ActiveBookingView view) {
			mView = new WeakReference<ActiveBookingView>(view);
		}
		@Override
		public void run() {
			if (mView != null && mView.get() != null) {
					mView.get().playETASound();
					clear();
			}
		}
		
		public void clear() {
			if (mView != null)
				mView.clear();
			mView = null;
		}
	}
	
	private PriceEditText mFareEditText;
	private PriceEditText mMileageEditText;

	belroNexActivity.ShowBookingForm mData;
	private String getNotice() {
		if (mBooking==null)
			return "";
		// A newline is inserted only when both notices exist, e.g. "A" and "B" give "A\nB", and a
		// lone payment notice gives "B".
		return (mBooking.getNotice()!=null?(mBooking.getNotice()):"") + (mBooking.getPaymentNotice()!=null?((mBooking.getNotice()!=null?"\n":"") + mBooking.getPaymentNotice() ):"");
	}

	private void showBookingNotice(String notice, int time) {
		postDelayed(new WeakRunnable<ActiveBookingView>(this, notice) {
				@Override
				public void run() {
					String mData = (String)this.mData;
					// An empty notice is never shown.
					if (mData.length()>0 && Service()!=null)
						Service().showActiveBookingNoticeView(mData);
				}}, time);
	}

	private void ensureETA(boolean force) {
		if (force)
			startETA();

		if (mETA>=0&&mEtaButton!=null) {
			// mETA is in milliseconds and shown as whole minutes, e.g. 150000 shows 2.
			mEtaButton.setText(String.format(Service().getString(R.string.active_booking_details_eta_button), mETA/(1000*60)));
		}
		// The flash threshold is configured in minutes, e.g. 5 flashes from 300000 ms down.
		if (mETA<=ClientConfig.getInstance().getETAFlash()*60*1000)
			startETAAlert();
		else
			stopETAAlert();
		// Reaching zero starts the beeps; any positive ETA silences them.
		if (mETA<=0) {
			startETASound();
		} else {
			stopETASound();
		}
	}

	public void updateStatusAlert(Booking booking) {
		boolean statusAlert =booking.getStatusAlert();
		if (statusAlert)
			startPOBAlert();
		else
			stopPOBAlert();
	}

	public void startPOBAlert() {
		// The flag stays false until stop is called, so repeated starts do not restart the
		// transition. It is set even when there is no drawable yet.
		if (mPOBStop) {
			mPOBStop = false;
			if (mPOBDrawable!=null) {
				mMadeContactJobCompleteButton.setBackgroundDrawable(mPOBDrawable);
				mPOBDrawable.startTransition(500, 0);
			}
		}
	}

	public void stopPOBAlert() {
		mPOBStop = true;
		if (mMadeContactJobCompleteButton!=null && mPOBDrawable!=null)
			mPOBDrawable.stopTransition();
	}

	public void startInfoAlert() {
		if (mInfoStop) {
			mInfoStop = false;
			if (mInfoDrawable!=null) {
				mInfoButton.setBackgroundDrawable(mInfoDrawable);
				mInfoDrawable.startTransition(500, 0);
			}
		}
	}

	public void stopInfoAlert() {
		mInfoStop = true;
		if (mInfoButton!=null && mInfoDrawable!=null)
			mInfoDrawable.stopTransition();
	}

	public void startETAAlert() {
		if (!ClientConfig.getInstance().getETAEnabled())
			return;

		if (mETAButtonStop) {
			mETAButtonStop = false;
			if (mEtaButton!=null && mETADrawable!=null) {
				mEtaButton.setBackgroundDrawable(mETADrawable);
				mETADrawable.startTransition(500, 0);
			}
		}
	}

	public void stopETAAlert() {
		mETAButtonStop = true;
		if (mEtaButton!=null && mETADrawable!=null)
			mETADrawable.stopTransition();
	}

	public void startETA() {
		if (!ClientConfig.getInstance().getETAEnabled())
			return;

		mEtaButton.setText(String.format(Service().getString(R.string.active_booking_details_eta_button), mETA/(1000*60)));
		mETAHandler.postDelayed(mETAEvent, mETADelay);
	}

	public void stopETA() {
		mETA = 0;
		mETAHandler.removeCallbacks(mETAEvent);
	}

	/**
	 * Counts down by the last delay and never goes below 0, e.g. 180000 ms becomes 120000 after
	 * one tick. It only re-posts while time remains, and the display update is posted to the UI
	 * thread.
	 */
	protected void etaRunnable() {
		mETAHandler.removeCallbacks(mETAEvent);
		mETA -= mETADelay;
		if (mETA<0)
			mETA = 0;
		mETADelay = 1 * 60 * 1000;
		if (mETA>0) {
			mETAHandler.postDelayed(mETAEvent, mETADelay);
		}
		Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this) {
			@Override
			public void run() {
				mParent.get().ensureETA(false);
			}
		});
	}
	private void playETASound() {
		// Runs on the sound thread. Each pass beeps, sleeps 2 s, then decrements the shared count
		// under the lock, so setting the count to 0 ends the loop after the current sleep.
		while(mETAPlaySound>0) {
			try {
				Service().AlertManager().alert("beep", 500,200);
				Thread.sleep(2000);
				mETASoundLock.lock();
				try {
					mETAPlaySound--;
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					mETASoundLock.unlock();
				}
			} catch (Exception ex) {
				mETAPlaySound--;
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The running state is read under the same lock that resets the count. A sound already playing
	 * just gets its remaining beeps refilled instead of starting a second thread.
	 */
	private void startETASound() {
		mETASoundLock.lock();

		boolean isPlaying = mETAPlaySound>0;

		try {
			mETAPlaySound = ClientConfig.getInstance().getETABeeps();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			mETASoundLock.unlock();
		}

		if (isPlaying)
			return;

		stopETASound();

		mETAThread = new ETASoundThread(this);
		mETAThread.start();
	}

	private void stopETASound() {
		mETASoundLock.lock();
		try {
			mETAPlaySound = 0;
			if (mETAThread!=null)
				mETAThread.clear();
			mETAThread = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			mETASoundLock.unlock();
		}
	}

	private Location mLastIdleLocation;
	private Location mBookingPickupLocation;
	private Location mFirstBookingPickupLocation;
	private AtomicBoolean mAutoPOBClose = new AtomicBoolean(false);
	private AtomicBoolean mAutoPOBStopped = new AtomicBoolean(false);
	private long mAutoArriveTimestamp;

	public void processLocation(Location loc) {
		if (loc != null && LocationUtils.isValidLocation(loc)) {
			// Bookings with force STC skip the free button update.
			if ((mBooking == null) || !mBooking.getForceSTC())
				updateFreeButton(loc);
			processAutoPOB(loc);
		}
	}

	public boolean canLastResumeMessage() {
		// Resume messages are limited to one per 20 s. The initial 0 lets the first one through.
		return mLastResumeMessage+(20*1000)<System.currentTimeMillis();
	}

	public void setLastResumeMessage() {
		mLastResumeMessage = System.currentTimeMillis();
	}

	/**
	 * Auto pick-up detection runs in stages. Coming within the zone's from-distance of the pickup
	 * arms it once per approach. For pickup order above 1 it then waits for a stop of more than 10
	 * s followed by a speed-up, or for the car to pass the to-distance. Otherwise passing the
	 * to-distance alone triggers it.
	 */
	private void processAutoPOB(Location loc) {
		if (mCalculator!=null)
			mCalculator.wasClose(loc, mFirstBookingPickupLocation);
		// Read into locals because the branches below null mBookingPickupLocation, which turns
		// detection off until it is set again.
		Booking booking = mBooking;
		Location bookingLocation = mBookingPickupLocation;
		if (booking != null && booking.getData() != null && booking.getData().getZone() != null && bookingLocation != null
				&& ClientConfig.getInstance().getAutoPOB() != 0 && (BookingStatus.ENROUTE.name().equalsIgnoreCase(booking.getStatus())
				|| BookingStatus.ARRIVED.name().equalsIgnoreCase(booking.getStatus()))) {
			float distance = bookingLocation.distanceTo(loc);
			if (distance < booking.getData().getZone().getAutoPOBDistanceFrom() && !mAutoPOBClose.get()) {
				if (ClientConfig.getInstance().getAutoArriveTimestamp()) {
					mAutoArriveTimestamp = Service().API().getCurrentTime() / 1000;
				}
				mAutoPOBClose.set(true);
				System.out.println("Was close");
			}

			if (booking.getPickupOrder() > 1 && mAutoPOBClose.get()) {
				if (loc.hasSpeed() && loc.getSpeed() > 1) {
					if (mLastIdleLocation != null) {
						System.out.println("Has started again with speed of" + loc.getSpeed());
					}
					mAutoPOBStopped.set(false);
					mLastIdleLocation = null;
				} else {
					if (mLastIdleLocation == null) {
						System.out.println("Has stoped first time" + loc.getTime() + " with speed of " + loc.getSpeed());
						mLastIdleLocation = loc;
					} else if (loc.getTime() -mLastIdleLocation.getTime() > 10000 && !mAutoPOBStopped.get()) {
						System.out.println("Has stoped");
						mAutoPOBStopped.set(true);
					}
				}


				// The speed is multiplied by 3600 before the zone comparison, e.g. 2 m/s gives
				// 7200.
				if (loc.hasSpeed()&&(loc.getSpeed()*3600) > booking.getData().getZone().getAutoPOBSpeed() && mAutoPOBStopped.get()) {
					System.out.println("Speed up and made contact");
					mAutoPOBClose.set(false);
					mAutoPOBStopped.set(false);
					mLastIdleLocation = null;
					mBookingPickupLocation = null;
					// An auto-POB setting of 1 makes contact directly; any other non-zero value
					// only shows a reminder, throttled by canLastResumeMessage.
					if (ClientConfig.getInstance().getAutoPOB() == 1) {
						madecontact(0, 0, 0, false);
					} else if (canLastResumeMessage()) {
						if (mCalculator!=null)
							mCalculator.setLastResumeMessage();
						setLastResumeMessage();
						Service().showNotificationMessage(new Message[] {
								new Message(Service().getString(R.string.active_booking_pob_message))
						});
					}
				} else if (distance > booking.getData().getZone().getAutoPOBDistanceTo()) {
					System.out.println("Speed not up but distance pob made contact");
					mAutoPOBClose.set(false);
					mAutoPOBStopped.set(false);
					mBookingPickupLocation = null;

					if (ClientConfig.getInstance().getAutoPOB() == 1) {
						madecontact(0, 0, 0, false);
					} else if (canLastResumeMessage()) {
						if (mCalculator!=null)
							mCalculator.setLastResumeMessage();
						setLastResumeMessage();
						Service().showNotificationMessage(new Message[] {
								new Message(Service().getString(R.string.active_booking_pob_message))
						});
					}
				}
			} else if (distance > booking.getData().getZone().getAutoPOBDistanceTo() && mAutoPOBClose.get()) {
				System.out.println("Distance pob made contact");
				mBookingPickupLocation = null;
				mAutoPOBClose.set(false);
				if (ClientConfig.getInstance().getAutoPOB() == 1) {
					madecontact(0, 0, 0, false);
				} else if (canLastResumeMessage()) {
					if (mCalculator!=null)
						mCalculator.setLastResumeMessage();
					setLastResumeMessage();
					Service().showNotificationMessage(new Message[]{
							new Message(Service().getString(R.string.active_booking_pob_message))
					});
				}
			}
		}
	}
	/**
	 * The callback receives true when there are errors. In account-capture mode only the account
	 * text is checked and the rest is skipped.
	 */
	private void validatePayment(final ObjectRunnable<Boolean> callback) {
		if (isAccountCapture()) {
			boolean withError = false;
			String accString = mAccountText.getText().toString().trim();
			if (accString==null||accString.length()==0) {
				mAccountText.setError(Service().getString(R.string.active_booking_payment_account_error));
				withError = true;
			}
			if (callback!=null)
				callback.run(withError);
			return;
		}
		boolean withError = false;

		// Empty amounts are allowed. Non-empty ones are parsed with the default-locale
		// DecimalFormat, which accepts a leading number followed by other text.
		String fareString = mFareEditText.getText().toString().trim();
		if (fareString==null || fareString.length()==0) {
			;
		} else {
			try {
				Double fare = ((DecimalFormat)DecimalFormat.getInstance()).parse(fareString).doubleValue();
			} catch (ParseException ex) {
				mFareEditText.setError(Service().getString(R.string.active_booking_payment_number_error));
				withError = true;
			}
		}
		String extrasString = mExtrasEditText.getText().toString().trim();
		if (extrasString==null || extrasString.length()==0) {
			;
		} else {
			try {
				Double fare = ((DecimalFormat)DecimalFormat.getInstance()).parse(extrasString).doubleValue();
			} catch (ParseException ex) {
				mExtrasEditText.setError(Service().getString(R.string.active_booking_payment_number_error));
				withError = true;
			}
		}
		String tollString = mTollEditText.getText().toString().trim();
		if (tollString==null || tollString.length()==0) {
			;
		} else {
			try {
				Double fare = ((DecimalFormat)DecimalFormat.getInstance()).parse(tollString).doubleValue();
			} catch (ParseException ex) {
				mTollEditText.setError(Service().getString(R.string.active_booking_payment_number_error));
				withError = true;
			}
		}
		String tipString = mTipEditText.getText().toString().trim();
		if (tipString==null || tipString.length()==0) {
			;
		} else {
			try {
				Double fare = ((DecimalFormat)DecimalFormat.getInstance()).parse(tipString).doubleValue();
			} catch (ParseException ex) {
				mTipEditText.setError(Service().getString(R.string.active_booking_payment_number_error));
				withError = true;
			}
		}

		// Waiting time and passenger count must be whole numbers.
		String waitingString = mWaitingEditText.getText().toString().trim();
		if (waitingString==null||waitingString.length()==0) {
			;
		} else {
			try {
				Integer.parseInt(waitingString);
			} catch (NumberFormatException ex) {
				mWaitingEditText.setError(Service().getString(R.string.active_booking_payment_number_error));
				withError = true;
			}
		}

		String pplString = mPPLEditText.getText().toString().trim();
		if (pplString==null||pplString.length()==0) {
			;
		} else {
			try {
				Integer.parseInt(pplString);
			} catch (NumberFormatException ex) {
				mPPLEditText.setError(Service().getString(R.string.active_booking_payment_number_error));
				withError = true;
			}
		}

		boolean paidByVoucher = false;

		// Voucher mode 1 requires the checkbox to be ticked, and mode 2 requires a code of at
		// least 4 characters.
		if ((mBooking!=null && mBooking.getConfig().getVoucherValidation() && mBooking.getConfig().getPaymentVoucher()==1)
				&& !mVoucherCheckbox.isChecked()) {
			mVoucherCheckbox.setError(Service().getString(R.string.active_booking_payment_voucher_checkbox_error));
			withError = true;
		}

		if ((mBooking!=null && mBooking.getConfig().getVoucherValidation() && mBooking.getConfig().getPaymentVoucher()==2)
				|| paidByVoucher) {
			String voucherString = mVoucherText.getText().toString().trim();
			if (voucherString==null) {
				;
			} else {
				if (voucherString.length()<4) {
					mVoucherText.setError(Service().getString(R.string.active_booking_payment_voucher_error));
					withError = true;
				}
			}
		}

		String mileageString = mMileageEditText.getText().toString().trim();
		if (mileageString==null||mileageString.length()==0) {
			;
		} else {
			try {
				Double mileage = ((DecimalFormat)DecimalFormat.getInstance()).parse(mileageString).doubleValue();
			} catch (ParseException ex) {
				mMileageEditText.setError(Service().getString(R.string.active_booking_payment_number_error));
				withError = true;
			}
		}

		String emailString = mEmailText.getText().toString().trim();
		if (emailString==null||emailString.length()==0)
			;
		else
			if (!CardView.isEmailPhoneValid(emailString)) {
				mEmailText.setError(Service().getString(R.string.card_email_required_error));
				withError = true;
			}

		// Account fields go to the server for validation, and the callback is run from its
		// response.
		if (mustCaptureAccountFields()) {
			Service().API().validateFields(mBooking.getAccount().getID(), null, getAccount().getFields(), R.string.loader_default_title, new WeakResponseRunnable<Account, ActiveBookingView>(this) {
				@Override
				public void run(APIResponse<Account> response) {
					if (response==null || !response.succeded()) {
						mParent.get().Service().showError(response);
						if (callback!=null)
							callback.run(true);
					} else {
						mParent.get().validateFieldsResponse(response.getResponse(), callback);
					}
				}
			});
		} else if (callback!=null)
			callback.run(withError);
	}

	/**
	 * A null account means the server reported no problems, so any PIN and field errors shown
	 * earlier are cleared.
	 */
	private void validateFieldsResponse(Account account, ObjectRunnable<Boolean> callback) {
		if (account == null) {
			if (mustCapturePIN()) {
				setPinError(null);
			}

			if (getAccount()!=null && getAccount().getFields()!=null) {
				for (AccountField f : getAccount().getFields()) {
					f.setError(null);
				}
			}
			updateFields();
			if(callback!=null){
				callback.run(false);
			}
			return;
		}

		String psswrdError = null;
		boolean withError = false;
		if (mustCapturePIN()) {
			psswrdError = account.getPasswordError();
			if (psswrdError!=null && psswrdError.length()>0) {
				setPinError(psswrdError);
				withError = true;
			}
		}

		Map<String, String> accErrors;
		if (account.getFields()!=null) {
			accErrors = new HashMap<String, String>();
			// Once any field has an error, withError stays true for the rest of the loop.
			for (AccountField accField : account.getFields()) {
				if (!withError)
					if (accField.getError()==null||accField.getError().isEmpty())
						withError = false;
					else
						withError = true;
				accErrors.put(accField.getKey(), accField.getError());
			}

			// Errors are matched to local fields by key, so a local field missing from the
			// response has its error cleared.
			if (getAccount()!=null && getAccount().getFields()!=null) {
				for (AccountField f : getAccount().getFields()) {
					f.setError(accErrors.get(f.getKey()));
				}
			}
		}
		updateFields();
		if(callback!=null){
			callback.run(withError);
		}
	}

	private void updateFields() {
		Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this) {
			@Override
			public void run() {
				// RecyclerView throws if notified during layout, so the refresh is skipped while
				// it is computing one.
				if (!mFieldsListView.isComputingLayout())
					try {
						mFieldsAddaper.notifyDataSetChanged();
					} catch (Exception ex) {
						;
					}
			}
		});
	}

	private void setPinError(final String error) {
		// The error text is handed to the runnable because it runs later on the UI thread.
		Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this, error) {
			@Override
			public void run() {
				mAccountPINText.setError((String)mData);
			}
		});
	}
}
