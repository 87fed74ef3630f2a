package com.belroNex.Views;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.CalculatePayment;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Transaction;
import com.belroNex.API.Entities.Type;
import com.belroNex.Adapters.AccountFiledsAdapter;
import com.belroNex.Driver.IGPSRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexApplication;
import com.belroNex.Meter.data.ExtraCharge;
import com.belroNex.Util.CyclicTransitionDrawable;
import com.belroNex.Util.DistanceCalculator;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.PIM.belroNexPaymentData;
import com.belroNex.Util.PIM.belroNexPaymentRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.View.booking.activity.phone.ActiveBookingTrackingActivity;
import com.belroNex.Widgets.PriceEditText;
import com.belroNex.domain.meter.PaymentCapture;
import com.belroNex.domain.payment.TransactionResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class ActiveBookingView extends belroNexBaseView implements IMeterListener, belroNexPaymentRunnable
{
	private static final String TAG				= "ActiveBookingView";
	private static final short  DETAILS_VIEW	= 0;
	private static final short  INSTRUCTIONS_VIEW	= 1;
	private static final short  PAYMENT_VIEW	= 2;
	private static final short  TOTAL_VIEW	= 3;
	private short				mCurrentView;

	private LayoutInflater		mInflater;

	belroNexActivity.ShowBookingForm mData;
	private Booking				mBooking			= null;

	// --------------------------------------------
	// Main Layout
	private RelativeLayout		mDetailsContainer;
	// Booking details
	private TableLayout			mDetailsValues;
	// POB/Progress Button
	private ActiveBookingNotificationMeterView mMeterNotifierView;
	// Job Action Buttons
	private Button				mCancelButton;
	private Button				mInstructionsButton;
	private Button				mMadeContactJobCompleteButton;
	// Cyclic info/pob button
	private Button				mInfoButton;
	private CyclicTransitionDrawable mInfoDrawable;
	private CyclicTransitionDrawable mPOBDrawable;

	// --------------------------------------------
	// Instructions Layout
	private LinearLayout		mInstructionsContainer;
	// Booking details
	private TableLayout			mInstructionsValues;
	// Instruction buttons
	private Button				mEtaButton;
	private Button				mReloadButton;
	private Button				mSaveButton;
	private Button				mFreeButton;
	private Button				mBackButton;
	private boolean				mCurrentFreeAvailability;

	// --------------------------------------------
	// End of Job Layout
	private LinearLayout		mPaymentContainer;
	private LinearLayout		mTotalContainer;
	private TableLayout			mTotalValues;
	// Total action buttons
	private Button				mTotalSignatureButton;
	private Button				mTotalCreditcardButton;

	private Button				mBackTotalButton;

	// --------------------------------------------
	// Payment Layout
	private Button				mSwitchPaymentButton;
	private Button				mPaymentNextButton;
	private Button				mOptionsButton;

	// --------------------------------------------
	// Job Edit Box Views
	private LinearLayout		mWaitingEditTextBox;
	private LinearLayout		mCollectTextBox;
	private LinearLayout		mTollEditTextBox;
	private LinearLayout		mTipEditTextBox;
	private EditText			mExtrasEditorText;
	private LinearLayout		mExtrasEditTextBox;
	private PriceEditText		mExtrasEditText;
	private LinearLayout		mExtrasEditorTextBox;
	private LinearLayout		mEmailEditTextBox;
	private LinearLayout		mPPLEditTextBox;
	private LinearLayout		mAccountTextBox;
	private LinearLayout		mAccountPINTextBox;
	private LinearLayout		mFareEditTextBox;
	private LinearLayout		mVoucherTextBox;
	private LinearLayout		mVoucherCheckboxBox;
	private LinearLayout		mMileageBox;
	// Job Edit Box Buttons
	private ImageButton			mPlusWaittimeButton;
	private ImageButton			mMinusWaittimeButton;
	// Job Edit Box Text Views
	private EditText			mWaitingEditText;
	private TextView			mCollectText;
	private PriceEditText		mTollEditText;
	private PriceEditText		mTipEditText;
	private DistanceCalculator	mDistanceCalculator;
	private double				mDetailedExtras;
	private PriceEditText		mFareEditText;
	private EditText			mAccountText;
	private EditText			mAccountPINText;
	private EditText			mVoucherText;
	private CheckBox			mVoucherCheckbox;
	private EditText			mEmailText;
	private EditText			mPPLEditText;
	private PriceEditText		mMileageEditText;
	private RecyclerView		mFieldsListView;
	private AccountFiledsAdapter mFieldsAddaper;

	// --------------------------------------------
	// Payment units
	private Type				mSelectedPrepaidType;
	// Extra Charges
	private ExtraCharge[]		mExtraCharges;
	// Options
	private FareCalculator		mCalculator;
	private boolean				mEnsureFixedFareConnect;

	// --------------------------------------------
	// Job review values
	private double				mTotalPaid;
	private int					mETA;
	private int					mETAPlaySound;
	// The ETA display
	private LinearLayout		mETAContainer;
	private EditText			mETAText;
	private CyclicTransitionDrawable mETADrawable;
	// A thread that plays the ETA sound
	private ETASoundThread		mETAThread;
	private int					mDefaultPassengers;

	// --------------------------------------------
	// Payment Info
	private belroNexPaymentData	mPaymentData;
	private int					mLastpaymentId;

	// --------------------------------------------
	// Synchronist things
	private AtomicBoolean		mIsCompleting		= new AtomicBoolean(false);
	private AtomicBoolean		mIsCompleted		= new AtomicBoolean(false);
	/**
	 * Static, so the lock is shared by every instance of this view, not held per view.
	 */
	private static final Object LOCK_FINISH		= new Object();
	/**
	 * Starts with no permits, so the first acquire blocks until a matching release.
	 */
	final Semaphore				mPaymentWait		= new Semaphore(0);
	private List<Transaction>	mTransactions		= new ArrayList<Transaction>();
	private AtomicBoolean		mPriceInitialized	= new AtomicBoolean(false);

	// --------------------------------------------
	// Saved resumption items
	private String				mComment			= null;
	private CalculatePayment	mPaymentTotals		= null;
	private boolean				mComplete			= false;
	private long				mLastResumeMessage	= 0L;

	// --------------------------------------------
	// Drivers location
	private Location			mLastIdleLocation;
	
	// --------------------------------------------
	// Saved transaction
	private TransactionResult mSavedTransaction;
	
	// --------------------------------------------
	// Integrated meter
	private PaymentCapture mPaymentCaptureData;

	// --------------------------------------------
	// Manual payment
	private String				mChangedPaymentType;

	
	// --------------------------------------------
	// Auto POB
	private boolean				mPOBStop			= true;
	private boolean				mInfoStop			= true;
	private boolean				mInfoShowed			= false;
	private long				mAutoArriveTimestamp;

	// --------------------------------------------
	// Show background ETA callback
	
	private Handler				mETAHandler;

	// The runnable callback to process the delay
	private boolean				mETAButtonStop		= true;
	private final ReentrantLock mETASoundLock		= new ReentrantLock();
	// default 60 second delay
	private int					mETADelay			= (60000);
	/**
	 * Runs etaRunnable on the view it was built with. It is held through WeakRunnable rather than
	 * as a plain inner class.
	 */
	private Runnable			mETAEvent			= new WeakRunnable<ActiveBookingView>(this) {
														@Override
														public void run()
														{
															((ActiveBookingView)mParent.get()).etaRunnable();
														}
													};

	// Auto Closing Popup Support (Cyclic Icon)
	private AtomicBoolean		mAutoPOBClose		= new AtomicBoolean(false);
	private AtomicBoolean		mAutoPOBStopped		= new AtomicBoolean(false);

	private Location			mBookingPickupLocation;
	private Location			mFirstBookingPickupLocation;

	// Driver has been dropped off
	private boolean				mDroppingOff;
	// Driver has pressed pay
	private boolean				mPayment;
	
	private Booking mSwitchAccountBookingData;

	// GPS callback
	private Handler				mGPSHandler;
	private GPSRunnable			mGPSRunnable = new GPSRunnable(this);
	private PanicUseCase mPanicUsecase;

	// Payment Selector
	AtomicBoolean				mPaymantSelector	= new AtomicBoolean(false);

	/**
	 * Plays the ETA sound once for the view it holds only weakly, then drops that reference, so
	 * running it again does nothing.
	 */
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
			// Does nothing if clear() has already run or the view has been collected.
			if (mView != null && mView.get() != null)
			{
				mView.get().playETASound();
				clear();
			}
		}

		/**
		 * Can be called more than once. The null check covers a reference that has already been
		 * dropped.
		 */
		public void clear()
		{
			if(mView != null)
			{
				mView.clear();
			}
			mView = null;
		}
	}

	/**
	 * Only locationChanged acts. Raw locations and availability changes are ignored.
	 */
	static class GPSRunnable implements IGPSRunnable
	{
		private WeakReference<ActiveBookingView> mView;

		public GPSRunnable( final ActiveBookingView view)
		{
			mView = new WeakReference<ActiveBookingView>(view);
		}

		@Override
		public void locationChanged(Location location)
		{
			Log.w(TAG, "New location active booking.");
			// If the view is gone, the location is dropped rather than queued.
			if (mView.get() != null)
			{
				// Processing is posted to mGPSHandler, so processLocation runs on that handler's
				// thread, not the caller's. mGPSHandler must be set before the first location
				// arrives. The location travels with the runnable as its data.
				mView.get().mGPSHandler.post(new WeakRunnable<ActiveBookingView>(mView.get(), location) {
					@Override
					public void run()
					{
						((ActiveBookingView)mParent.get()).processLocation((Location) mData);
					}
				});
			}
		}

		@Override
		public void rawLocationChanged(Location location) {
			// Nothing to do
		}

		@Override
		public void onAvailable() {
			// Nothing to do
		}

		@Override
		public void onUnavailable() {
			// Nothing to do
		}

		public void clear()
		{
			if(mView != null)
			{
				mView.clear();
			}
			mView = null;
		}
	}

	public interface ICompleteButtonEnable 
	{
		void enableCompleteButton(boolean enable);
	}
	private ICompleteButtonEnable mCompleteButtonEnableCallback;
	/**
	 * Reset to false by mCompleteButtonRunnable once its UI update has run.
	 */
	private AtomicBoolean mCompleteButtonPost = new AtomicBoolean(false);
	/**
	 * Reads and sets the button state on the UI thread through runOnUiThread. If Service() is
	 * null, nothing runs and mCompleteButtonPost stays true.
	 */
	private Runnable mCompleteButtonRunnable = new WeakRunnable<ActiveBookingView>(this) {
		@Override
		public void run() {
			
			if(Service() != null)
			{
				Service().runOnUiThread((new WeakRunnable<ActiveBookingView>(mParent.get()) {
					@Override
					public void run() {
						// Computed once so the button and the callback always get the same value.
						boolean enableCompleteButtonValue = mParent.get().getMadeContactEnabled();
						mParent.get().mMadeContactJobCompleteButton.setEnabled(enableCompleteButtonValue);
						// The callback is optional. Without one, only the button is updated.
						if(mParent.get().mCompleteButtonEnableCallback != null)
						{
							mParent.get().mCompleteButtonEnableCallback.enableCompleteButton(enableCompleteButtonValue);
						}
						// Cleared only after the UI update has run, so a new post can be made from
						// here on.
						mCompleteButtonPost.set(false);
					}
				}));
			}
		}
	};
	
	/**
	 * Builds the view with no activity.
	 */
	public ActiveBookingView(Context context) 
	{
		super(context, null);
	}
	
	public ActiveBookingView(Context context, belroNexActivity activity) 
	{
		super(context, activity);
	}

	/**
	 * Opens the tracking screen centred on the booking's coordinates. It returns without doing
	 * anything when Service() is null. mBooking must be set before this is called, since its
	 * coordinates and ID are read without a check.
	 */
	private void startActiveBookingTrackingActivity() {
		if (Service() == null) {
			return;
		}
		// The radius comes from the shared client configuration, not from the booking.
		final Float radiusValue = ClientConfig.getInstance().getSettings().getDriverNearbyRadius();
		// The activity class comes from the application, so the tracking screen shown can differ
		// by application. The booking ID is passed as a string.
		Intent intent = ActiveBookingTrackingActivity.buildIntent(
				Service(),
				((belroNexApplication) Service().getApplication()).getActiveBookingTrackingActivityClass(),
				mBooking.getLatitude(),
				mBooking.getLongitude(),
				String.valueOf(mBooking.getID()),
				null,
				radiusValue);
		Service().startActivity(intent);
	}
}
