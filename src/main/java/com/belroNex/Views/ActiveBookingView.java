/*
 * Runs the driver's screen for the booking in progress, from en route through arrival, passenger
 * contact, fare capture, payment and completion. setBooking loads a booking and resets per-job
 * state, finishBooking advances it by status, and payment flows through createPayment, makePayment
 * or makePaymentInternal and the proceed methods into processPaymentCallInternal and the server
 * call. Asynchronous API, meter and PIM callbacks hold this view weakly and return to the UI
 * thread before touching widgets. mIsCompleting, mIsCompleted and mPaymentWait coordinate meter or
 * PIM payments that arrive during or after completion, while mTransactions and mTotalPaid track
 * money already taken per segment.
 */
package com.belroNex.Views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import com.belroNex.API.APIResponse;
import com.belroNex.API.Constants;
import com.belroNex.API.Entities.Account;
import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.Area;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.BookingConfig;
import com.belroNex.API.Entities.CalculatePayment;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.HideValues;
import com.belroNex.API.Entities.Message;
import com.belroNex.API.Entities.Payment;
import com.belroNex.API.Entities.PaymentData;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Transaction;
import com.belroNex.API.Entities.Type;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.Entities.driver.settings.Orientation;
import com.belroNex.API.Entities.enums.DiscountType;
import com.belroNex.API.Entities.enums.DisplayMileageType;
import com.belroNex.API.Entities.enums.DisplayType;
import com.belroNex.API.Entities.enums.MeterEnabled;
import com.belroNex.API.Entities.enums.MeterFallback;
import com.belroNex.API.Entities.enums.PaymentStatus;
import com.belroNex.API.Entities.enums.PhoneNumberDisplay;
import com.belroNex.API.Entities.enums.RequireDriverSignature;
import com.belroNex.API.Entities.enums.RequireSignature;
import com.belroNex.API.Entities.enums.SignatureDisplayType;
import com.belroNex.API.Entities.enums.StatusProviderAction;
import com.belroNex.API.Entities.enums.TipType;
import com.belroNex.API.PaymentType;
import com.belroNex.API.ResponseRunnable;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Adapters.AccountFiledsAdapter;
import com.belroNex.Data.belroNexDatabase;
import com.belroNex.Driver.IGPSRunnable;
import com.belroNex.Driver.ViewFactory;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexApplication;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Meter.data.ExtraCharge;
import com.belroNex.Util.CommentRunnable;
import com.belroNex.Util.CyclicTransitionDrawable;
import com.belroNex.Util.DistanceCalculator;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.LocationUtils;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.MeterEventsQueue;
import com.belroNex.Util.Meter.PanicType;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterError;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.PIM.belroNexPaymentData;
import com.belroNex.Util.PIM.belroNexPaymentRunnable;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakPaymentTypeRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.mMath;
import com.belroNex.Util.statusprovider.Status;
import com.belroNex.View.Data.DestionationUpdate;
import com.belroNex.View.booking.activity.phone.ActiveBookingTrackingActivity;
import com.belroNex.Widgets.PriceEditText;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.belroNexAlertDialog;
import com.belroNex.Widgets.layout.FlowLayout;
import com.belroNex.domain.booking.model.BookingStatus;
import com.belroNex.domain.booking.model.BookingType;
import com.belroNex.domain.meter.MeterData;
import com.belroNex.domain.meter.PaymentCapture;
import com.belroNex.domain.payment.FareSource;
import com.belroNex.domain.payment.PaymentDetail;
import com.belroNex.domain.payment.TransactionResult;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for the booking in progress. It holds the details, instructions, payment and total
 * containers, and listens for meter and payment events.
 *
 * Active booking screen with four panels picked by a short code: 1 instructions, 2 payment, 3
 * totals, anything else details. Payment fields are read from and restored to mPaymentCaptureData
 * per booking segment.
 *
 * Screen for the booking in progress: instructions, booking details and payment totals. The main
 * button's text and colours follow the booking status.
 *
 * The active booking screen: payment validation, account field checks, ETA and alert handling,
 * and automatic pick-up detection.
 *
 * The page which holds the booking details.
 */
@SuppressWarnings("WeakerAccess")
public class ActiveBookingView extends belroNexBaseView implements IMeterListener, belroNexPaymentRunnable
{
	private static final String TAG				= "ActiveBookingView";
	/**
	 * mCurrentView holds one of these codes and starts at DETAILS_VIEW through Java's default 0;
	 * front and setBooking act on PAYMENT_VIEW, populateTotals forces TOTAL_VIEW, and
	 * onBackPressed steps back according to the stored code.
	 */
	private static final short  DETAILS_VIEW	= 0;
	private static final short  INSTRUCTIONS_VIEW	= 1;
	private static final short  PAYMENT_VIEW	= 2;
	private static final short  TOTAL_VIEW	= 3;
	/** Current view. */
	private short				mCurrentView;

	private LayoutInflater		mInflater;

	/**
	 * Booking form data parked by showReload until the driver taps reload; reloadBooking hands it
	 * to showBookingForm once and then clears it, so a second tap finds nothing to replay.
	 */
	belroNexActivity.ShowBookingForm mData;
	/**
	 * The booking on screen. setBooking replaces it, and clear and onDestroy set it to null, while
	 * API callbacks can still arrive afterwards, so methods reached from callbacks test it before
	 * use.
	 */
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
	/**
	 * One button serves every stage: finishBooking picks arrived, made contact, meter stop or
	 * complete from the booking status, populateDetails and setCompleteButtonTextInternal set its
	 * text and colours, and enableCompleteButton controls whether it can be pressed.
	 */
	private Button				mMadeContactJobCompleteButton;
	// Cyclic info/pob button
	private Button				mInfoButton;
	private CyclicTransitionDrawable mInfoDrawable;
	/**
	 * Two-frame cycling backgrounds built in onInitialize; startPOBAlert and startInfoAlert
	 * install them on the contact and info buttons and start the cycle, and the stop methods halt
	 * it.
	 */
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
	/**
	 * Free button, placed in the middle slot once the passenger is on board; free() toggles the
	 * state on the server and freeButton redraws it from mCurrentFreeAvailability and the booking
	 * data reason.
	 */
	private Button				mFreeButton;
	private Button				mBackButton;
	/** Whether STC (free) is currently available. */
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
	/**
	 * Tapping this read-only field opens the extras editor (focus is turned off in onInitialize);
	 * it shows the segment's sum of mExtraCharges, while mExtrasEditText is the plain amount field
	 * used when the booking config lists no extras.
	 */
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
	/**
	 * Sum of mExtraCharges for the current segment, kept by updateExtras; getExtras and
	 * getDetailedExtras use it as the extras amount when no meter drives the fare and an extras
	 * list exists.
	 */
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
	/**
	 * Shows the account's custom fields on the payment panel; populatePayment refills it, and
	 * validateFieldsResponse writes server errors into the same AccountField objects before it is
	 * redrawn.
	 */
	private AccountFiledsAdapter mFieldsAddaper;

	// --------------------------------------------
	// Payment units
	private Type				mSelectedPrepaidType;
	// Extra Charges
	private ExtraCharge[]		mExtraCharges;
	// Options
	private FareCalculator		mCalculator;
	/**
	 * Set by statusChanged when the meter connects; the next stateChanged passes through
	 * ensureFixedFareConnect, which re-sends the fixed fare once and clears this flag.
	 */
	private boolean				mEnsureFixedFareConnect;

	// --------------------------------------------
	// Job review values
	private double				mTotalPaid;
	/**
	 * Remaining ETA in milliseconds: setBooking and saveETA set it from whole minutes times 60000,
	 * etaRunnable subtracts mETADelay and clamps at 0, and stopETA zeroes it once the driver has
	 * arrived.
	 */
	private int					mETA;
	/**
	 * Beeps still to play. startETASound and stopETASound write it under mETASoundLock, and the
	 * sound thread loops while it is above 0, so setting it to 0 is what ends a running beep loop.
	 */
	private int					mETAPlaySound;
	// The ETA display
	private LinearLayout		mETAContainer;
	private EditText			mETAText;
	private CyclicTransitionDrawable mETADrawable;
	// A thread that plays the ETA sound
	private ETASoundThread		mETAThread;
	/**
	 * Passenger count used when none was captured and the meter gives none; setBooking resets it
	 * to 1 for each new booking and transactionResponse raises it to the largest count a prepaid
	 * transaction reports.
	 */
	private int					mDefaultPassengers;

	// --------------------------------------------
	// Payment Info
	private belroNexPaymentData	mPaymentData;
	/**
	 * Payment id recorded by makePayment while a meter or PIM is in use and reset by madecontact;
	 * a later meter or PIM payment carrying the same id is routed to the late-payment path instead
	 * of being applied again to the open job.
	 */
	private int					mLastpaymentId;

	// --------------------------------------------
	// Synchronist things
	/**
	 * Both flags are checked in processLatePayment, so that a meter payment arriving while the job
	 * is completing or after it has completed goes down the late-payment path.
	 *
	 * Cleared only at the end of clearBooking, whether or not a meter payment was started there.
	 */
	private AtomicBoolean		mIsCompleting		= new AtomicBoolean(false);
	/**
	 * Set when processPaymentCallResponse sees a successful payment and cleared by clear or by
	 * setBooking for a new booking; once set, late payments no longer wait on mPaymentWait.
	 */
	private AtomicBoolean		mIsCompleted		= new AtomicBoolean(false);
	/**
	 * Static, so the public finishBooking calls of every instance are serialised on one monitor
	 * together with the callback they install.
	 */
	private static final Object LOCK_FINISH		= new Object();
	/**
	 * Starts with no permits, so the first acquire blocks until a matching release.
	 *
	 * Starts with zero permits, so the first acquire in processLatePayment blocks until a permit
	 * is released.
	 */
	final Semaphore				mPaymentWait		= new Semaphore(0);
	/**
	 * Transactions for this booking. finishSharedSegmentInternal stores each shared-ride segment
	 * at its segment index and pads gaps with null, and populateTransactions merges server rows by
	 * reference, so readers skip null entries.
	 */
	private List<Transaction>	mTransactions		= new ArrayList<Transaction>();
	/**
	 * Lets calculatePaymentDetail fetch the server transactions once per booking;
	 * ensureTransactions, updateTransactions, a failed fetch and clear reset it so the next
	 * calculation fetches again. Shared bookings fetch every time regardless of this flag.
	 */
	private AtomicBoolean		mPriceInitialized	= new AtomicBoolean(false);

	// --------------------------------------------
	// Saved resumption items
	/** The comment. */
	private String				mComment			= null;
	/** Totals. */
	private CalculatePayment	mPaymentTotals		= null;
	/**
	 * Set by complete when the summary is shown before completing; while set, both total-panel
	 * buttons go straight to completeInternal instead of taking a payment. clear resets it.
	 */
	private boolean				mComplete			= false;
	/**
	 * Time of the last pickup prompt from auto pickup detection; canLastResumeMessage allows the
	 * next one only after 20 seconds, so a prompt at time t blocks another until t plus 20000 ms.
	 */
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
	/**
	 * mPOBStop and mInfoStop begin true, meaning not flashing; the start methods act only while
	 * their flag is true and then clear it, so repeated starts don't restart the animation.
	 */
	private boolean				mInfoStop			= true;
	/**
	 * Makes the info flash in populateDetails fire once per booking; setBooking resets it for a
	 * new booking and backing out of the payment panel resets it too.
	 */
	private boolean				mInfoShowed			= false;
	/**
	 * Seconds from the API clock captured by processAutoPOB when the driver first comes within the
	 * auto pickup distance and the client config asks for auto-arrive timestamps; sent with
	 * arrived and madecontact and zeroed after either succeeds.
	 */
	private long				mAutoArriveTimestamp;

	// --------------------------------------------
	// Show background ETA callback
	
	private Handler				mETAHandler;

	// The runnable callback to process the delay
	private boolean				mETAButtonStop		= true;
	/**
	 * Guards mETAPlaySound between the thread that starts and stops the beeps and the
	 * ETASoundThread that counts them down.
	 */
	private final ReentrantLock mETASoundLock		= new ReentrantLock();
	// default 60 second delay
	private int					mETADelay			= (60000);
	/**
	 * Posted on mETAHandler by startETA and again by etaRunnable after each tick; the weak
	 * reference lets the view be collected while a tick is pending, and onDestroy removes it and
	 * nulls the field.
	 */
	private Runnable			mETAEvent			= new WeakRunnable<ActiveBookingView>(this) {
														@Override
														public void run()
														{
															mParent.get().etaRunnable();
														}
													};

	// Auto Closing Popup Support (Cyclic Icon)
	private AtomicBoolean		mAutoPOBClose		= new AtomicBoolean(false);
	/**
	 * Auto pickup state: mAutoPOBClose records that the driver came within the start distance,
	 * mAutoPOBStopped that on a later pickup the car then stood still for over 10 seconds; both
	 * are cleared when detection fires and by setBooking.
	 */
	private AtomicBoolean		mAutoPOBStopped		= new AtomicBoolean(false);

	/**
	 * Pickup point for auto pickup detection, set by setBooking only for an approved address with
	 * an id, and nulled when detection fires so it fires at most once until the next setBooking.
	 */
	private Location			mBookingPickupLocation;
	/**
	 * First-leg pickup (pickup order 1 with non-zero coordinates), passed with each location to
	 * the calculator's wasClose; clear drops it, while setBooking keeps it across later legs.
	 */
	private Location			mFirstBookingPickupLocation;

	// Driver has been dropped off
	private boolean				mDroppingOff;
	// Driver has pressed pay
	private boolean				mPayment;
	
	/**
	 * Booking returned by the first switchAccount call. While it is set, getConfig, getAccount and
	 * getMeterEnabled answer from it instead of mBooking, so the payment form follows the account
	 * being switched to; it is cleared once the switch completes and by clear.
	 */
	private Booking mSwitchAccountBookingData;

	// GPS callback
	/** Handler */
	private Handler				mGPSHandler;
	/**
	 * Held strongly here while it holds the view weakly; back and onDestroy unregister it from GPS
	 * and front registers it again.
	 */
	private GPSRunnable			mGPSRunnable = new GPSRunnable(this);
	private PanicUseCase mPanicUsecase;

	// Payment Selector
	AtomicBoolean				mPaymantSelector	= new AtomicBoolean(false);

	/**
	 * Plays the ETA beeps off the UI thread, holding the view weakly so a pending beep loop does
	 * not keep a destroyed view reachable.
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
			// The reference is checked once at start; a running loop ends when stopETASound drops
			// the beep count to 0, not through clear.
			if (mView != null && mView.get() != null)
			{
				mView.get().playETASound();
				clear();
			}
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

	/**
	 * Forwards each GPS fix to processLocation through mGPSHandler, so location work runs on that
	 * handler's looper rather than inside the GPS callback; raw locations and availability changes
	 * are ignored.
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
			if (mView.get() != null)
			{
				mView.get().mGPSHandler.post(new WeakRunnable<ActiveBookingView>(mView.get(), location) {
					@Override
					public void run()
					{
						mParent.get().processLocation((Location) mData);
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

	/**
	 * Callback installed by the public finishBooking; enableCompleteButton and the delayed enable
	 * runnable report each change of the complete button's state to it.
	 */
	public interface ICompleteButtonEnable 
	{
		void enableCompleteButton(boolean enable);
	}
	private ICompleteButtonEnable mCompleteButtonEnableCallback;
	/**
	 * True while a delayed enable is pending; compareAndSet in enableCompleteButton keeps at most
	 * one post queued, and the runnable or a disable clears it.
	 */
	private AtomicBoolean mCompleteButtonPost = new AtomicBoolean(false);
	/**
	 * Runs 3 seconds after enableCompleteButton(true) and re-reads getMadeContactEnabled at that
	 * moment, so the button ends enabled only if the meter still allows a state change then.
	 */
	private Runnable mCompleteButtonRunnable = new WeakRunnable<ActiveBookingView>(this) {
		@Override
		public void run() {
			
			if(Service() != null)
			{
				Service().runOnUiThread((new WeakRunnable<ActiveBookingView>(mParent.get()) {
					@Override
					public void run() {
						boolean enableCompleteButtonValue = mParent.get().getMadeContactEnabled();
						mParent.get().mMadeContactJobCompleteButton.setEnabled(enableCompleteButtonValue);
						if(mParent.get().mCompleteButtonEnableCallback != null)
						{
							mParent.get().mCompleteButtonEnableCallback.enableCompleteButton(enableCompleteButtonValue);
						}
						mCompleteButtonPost.set(false);
					}
				}));
			}
		}
	};
	
	public ActiveBookingView(Context context) 
	{
		super(context, null);
	}
	
	public ActiveBookingView(Context context, belroNexActivity activity) 
	{
		super(context, activity);
	}

	/**
	 * Opens the tracking activity centred on the pickup coordinates with the configured nearby
	 * radius; setBooking calls it when that radius is set. Without an activity there is nothing to
	 * start from, so it returns.
	 */
	private void startActiveBookingTrackingActivity() {
		if (Service() == null) {
			return;
		}
		final Float radiusValue = ClientConfig.getInstance().getSettings().getDriverNearbyRadius();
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

	/**
	 * Binds the widgets, wires the listeners, builds the fare and distance calculators and the
	 * meter notifier, and registers with GPS, PIM and the meter manager; setBooking and the panels
	 * rely on these fields, so this has to run before a booking is shown.
	 */
	@Override
	public void onInitialize() {
		// Get layout references:
		setContentView(R.layout.active_booking);
		// ETA ticks run on the post looper, which is why etaRunnable hands the button update to
		// runOnUiThread.
		mETAHandler = new Handler(getPostLooper());
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDetailsContainer = (RelativeLayout) findView(R.id.active_booking_details_container);
		mInstructionsContainer = (LinearLayout) findView(R.id.active_booking_instructions_container);
		mPaymentContainer = (LinearLayout) findView(R.id.active_booking_payment_container);
		mETAText = (EditText) findView(R.id.active_booking_details_eta_edit);
		mETAContainer = (LinearLayout) findView(R.id.active_booking_details_eta);
		mTotalContainer = (LinearLayout) findView(R.id.active_booking_total_container);
		mInstructionsValues = (TableLayout) findView(R.id.active_booking_instructions);
		mDetailsValues = (TableLayout) findView(R.id.active_booking_details);
		mTotalValues = (TableLayout) findView(R.id.active_booking_totals);
		mSwitchPaymentButton = (Button)findView(R.id.active_booking_payment_switch);
		mCollectText = (TextView)findView(R.id.active_booking_payment_collect);
		mFareEditText = (PriceEditText)findView(R.id.active_booking_payment_fare);
		mExtrasEditText = (PriceEditText)findView(R.id.active_booking_payment_extras);
		mExtrasEditorText = (EditText)findView(R.id.active_booking_payment_extras_editor);
		mTollEditText = (PriceEditText)findView(R.id.active_booking_payment_toll);
		mTipEditText = (PriceEditText)findView(R.id.active_booking_payment_tip);
		mPPLEditText = (EditText)findView(R.id.active_booking_payment_ppl);
		mWaitingEditText = (EditText)findView(R.id.active_booking_payment_waiting);
		mAccountText = (EditText)findView(R.id.active_booking_payment_account);
		mAccountPINText = (EditText)findView(R.id.active_booking_payment_account_pin);
		mVoucherText = (EditText)findView(R.id.active_booking_payment_voucher);
		mVoucherCheckbox = (CheckBox)findView(R.id.active_booking_payment_voucher_check);
		mMileageEditText = (PriceEditText)findView(R.id.active_booking_payment_mileage);
		mEmailText = (EditText)findView(R.id.active_booking_payment_email);
		initializeHints();
		// Get layout boxes & containers references
		mCollectTextBox = (LinearLayout)findView(R.id.active_booking_payment_collect_box);
		mFareEditTextBox = (LinearLayout)findView(R.id.active_booking_payment_fare_box);
		mExtrasEditTextBox = (LinearLayout)findView(R.id.active_booking_payment_extras_box);
		mExtrasEditorTextBox = (LinearLayout)findView(R.id.active_booking_payment_extras_editor_box);
		mTollEditTextBox = (LinearLayout)findView(R.id.active_booking_payment_toll_box);
		mTipEditTextBox = (LinearLayout)findView(R.id.active_booking_payment_tip_box);
		mPPLEditTextBox = (LinearLayout)findView(R.id.active_booking_payment_ppl_box);
		mWaitingEditTextBox = (LinearLayout)findView(R.id.active_booking_payment_waiting_box);
		mWaitingEditTextBox = (LinearLayout)findView(R.id.active_booking_payment_waiting_box);
		mAccountTextBox = (LinearLayout)findView(R.id.active_booking_payment_account_box);
		mAccountPINTextBox = (LinearLayout)findView(R.id.active_booking_payment_account_pin_box);
		mVoucherTextBox = (LinearLayout)findView(R.id.active_booking_payment_voucher_box);
		mVoucherCheckboxBox = (LinearLayout)findView(R.id.active_booking_payment_voucher_check_box);
		mMileageBox = (LinearLayout)findView(R.id.active_booking_payment_mileage_box);
		mEmailEditTextBox = (LinearLayout)findView(R.id.active_booking_payment_email_box);
		// Align layout boxes:
		((ViewGroup)mCollectTextBox.getParent()).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int layoutWidth = mCollectTextBox != null ? ((ViewGroup)mCollectTextBox.getParent()).getWidth() : 0;
				if (layoutWidth == 0) {
					// Called before properly initiated, ignore and wait for next try
					return;
				}
				// Already sized for this width: new params would ask for another layout pass, which calls this again without end
				if (mCollectTextBox.getLayoutParams() != null && mCollectTextBox.getLayoutParams().width == layoutWidth) return;

				// Worked example: a 900 px parent gives the collect and email boxes 900, the fare
				// and account boxes 594 (0.66) and the remaining boxes 297 (0.33).
				if (mCollectTextBox != null) mCollectTextBox.setLayoutParams(new FlowLayout.LayoutParams(layoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mFareEditTextBox != null) mFareEditTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .66), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mExtrasEditTextBox != null) mExtrasEditTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mTollEditTextBox != null) mTollEditTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mTipEditTextBox != null) mTipEditTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mPPLEditTextBox != null) mPPLEditTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mWaitingEditTextBox != null) mWaitingEditTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mAccountTextBox != null) mAccountTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .66), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mAccountPINTextBox != null) mAccountPINTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mVoucherTextBox != null) mVoucherTextBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mVoucherCheckboxBox != null) mVoucherCheckboxBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mMileageBox != null) mMileageBox.setLayoutParams(new FlowLayout.LayoutParams((int)(layoutWidth * .33), ViewGroup.LayoutParams.WRAP_CONTENT));
				if (mEmailEditTextBox != null) mEmailEditTextBox.setLayoutParams(new FlowLayout.LayoutParams(layoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		});

		// Attach click listeners:
		mInstructionsButton = (Button) findView(R.id.active_booking_instructions_button);
		mInstructionsButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().showView(DETAILS_VIEW);
			}
		});
		mMadeContactJobCompleteButton = (Button) findView(R.id.active_booking_details_madecontact_button);
		mMadeContactJobCompleteButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				if (mBooking == null) return;
				// Log arrived clicked event:
				if (Service().getAppAnalytics() != null) {
					Service().getAppAnalytics().arrivedClickedEvent();
					Service().getAppAnalytics().reportBookingId(Integer.toString(mBooking.getRequestId()));
				}
				// With a fixed fare before POB, hand the fare to the meter
				if (isMeterFixedFareBeforePOB()) {
					belroNexMeterManager.getInstance().setFixedFare(mBooking.getPayment().getPrice());
					return;
				}
				// View() gets bypassRules false and checkStatus true, so manual taps go through
				// the status provider check in allowFinish.
				View().finishBooking(false,true);
			};
		});
		mInfoButton = (Button) findView(R.id.active_booking_details_info_button);
		mInfoButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				if (Service().getAppAnalytics()!=null)
				{
					Service().getAppAnalytics().infoClickedEvent();
				}
				if (mView.get().mBooking == null) return;
				mView.get().showView(INSTRUCTIONS_VIEW);
			};
		});
		mFreeButton = (Button) findView(R.id.active_booking_details_free_button);
		mFreeButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().free();
			};
		});
		mCurrentFreeAvailability = false;
		// Sets up the panic functionality.
		Button button = (Button) findView(R.id.active_booking_details_panic_button);
		mPanicUsecase = new PanicUseCase(Service(), button);

		mOptionsButton = (Button) findView(R.id.active_booking_details_options_button);
		mOptionsButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				if (Service().getAppAnalytics()!=null)
				{
					Service().getAppAnalytics().activeBookingOptionsClickedEvent();
				}
				if (mView.get().Service() == null) return;
				mView.get().Service().showActiveBookingOptionsView(mView.get().mBooking);
			};

		});
		mBackButton = (Button) findView(R.id.active_booking_payment_back);
		mBackButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().onBackPressed();
			};
		});
		mPaymentNextButton = (Button) findView(R.id.active_booking_payment_next);
		mPaymentNextButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().paymentNext(false);
			}
		});
		mTotalCreditcardButton = (Button) findView(R.id.active_booking_total_creditcard);
		mTotalCreditcardButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				// The totals panel shows this button only for non-invoice bookings;
				// proccedCashCard then routes by the current payment type, cash included.
				mView.get().proccedCashCard(false);
			}
		});
		mTotalSignatureButton = (Button) findView(R.id.active_booking_total_signature);
		mTotalSignatureButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				// Shown only for invoice bookings; proccedAccount gathers whatever customer and
				// driver signatures the booking config requires before paying.
				mView.get().proccedAccount(false);
			}
		});
		mSwitchPaymentButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().switchPayment();
			}
		});
		mBackTotalButton = (Button) findView(R.id.active_booking_total_back);
		mBackTotalButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().onBackPressed();
			};
		});
		// The same calculator is handed to the meter view and the notifier below, and the metered
		// amounts read in this class come from it.
		mCalculator = new FareCalculator(true,Service());
		mDistanceCalculator = new DistanceCalculator(Service());
		// Registering routes PIM payments to payment(); setBooking registers again for each
		// booking.
		if (PIMManager.getInstance() != null) PIMManager.getInstance().addPaymentListener(this);
		ActiveBookingMeterView meterView = ViewFactory.getInstance().getView(ActiveBookingMeterView.class);
		if (meterView!=null)
		{
			meterView.initialize();		
			meterView.setCalculator(mCalculator);
		}
		mMeterNotifierView = new ActiveBookingNotificationMeterView(getContext(), Service());
		mMeterNotifierView.initialize();
		mMeterNotifierView.setCalculator(mCalculator);
		// Each alert alternates between two themed drawables; the start methods run
		// startTransition(500, 0) on them to flash the button.
		mPOBDrawable = new CyclicTransitionDrawable(new Drawable[] {
				getResources().getDrawable(getThemeResourceId(R.attr.active_booking_pob_transition1)),
				getResources().getDrawable(getThemeResourceId(R.attr.active_booking_pob_transition2))
		});
		mInfoDrawable = new CyclicTransitionDrawable(new Drawable[] {
				getResources().getDrawable(getThemeResourceId(R.attr.active_booking_info_transition1)),
				getResources().getDrawable(getThemeResourceId(R.attr.active_booking_info_transition2))
		});
		mETADrawable = new CyclicTransitionDrawable(new Drawable[] {
				getResources().getDrawable(getThemeResourceId(R.attr.active_booking_eta_transition1)),
				getResources().getDrawable(getThemeResourceId(R.attr.active_booking_eta_transition2))
		});
		mEtaButton = (Button) findView(R.id.active_booking_details_eta_button);
		mEtaButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().showETA();
			};
		});
		mSaveButton = (Button) findView(R.id.active_booking_details_eta_ok);
		mSaveButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().saveETA();
			}
		});
		mCancelButton = (Button) findView(R.id.active_booking_details_eta_cancel);
		mCancelButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().hideETA();
			}
		});
		mMinusWaittimeButton = (ImageButton) findView(R.id.active_booking_details_eta_minus);
		mMinusWaittimeButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().incrementETA(-1);
			};
		});
		mPlusWaittimeButton = (ImageButton) findView(R.id.active_booking_details_eta_plus);
		mPlusWaittimeButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().incrementETA(+1);
			}
		});
		mGPSHandler = new Handler(getPostLooper()); 		
		// Location fixes reach processLocation through mGPSRunnable; back removes the listener and
		// front adds it again.
		Service().GPS().addActionListener(mGPSRunnable);
		// Meter events (connection status, payments, state changes, panic) arrive through this
		// registration until onDestroy removes it.
		belroNexMeterManager.addListener(this);
		mFieldsListView = (RecyclerView) findViewById(R.id.active_booking_payment_fields);
		mFieldsAddaper = new AccountFiledsAdapter();
		LinearLayoutManager manager = new LinearLayoutManager(Service().getApplicationContext());
		mFieldsListView.setLayoutManager(manager);
		mFieldsListView.setAdapter(mFieldsAddaper);
		mExtrasEditorText.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				View().openExtrasEditor();
			};
		});
		// Not focusable, so a tap opens the extras editor instead of a keyboard.
		mExtrasEditorText.setFocusable(false);
		mReloadButton = (Button) findViewById(R.id.active_booking_reload);
		mReloadButton.setOnClickListener(new WeakOnClickListener<ActiveBookingView>(this) {
			public void onClick(View v) {
				mView.get().reloadBooking();
			};
		});
	}

	/**
	 * Shows a field's floating hint label when the field has text and makes it INVISIBLE, keeping
	 * its space, when the text is empty.
	 */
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
			if (mHintView != null) mHintView.setVisibility((s.length() > 0) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void initializeHints() {
		initializeHint(mFareEditText, R.id.active_booking_payment_fare_hint);
		initializeHint(mExtrasEditText, R.id.active_booking_payment_extras_hint);
		initializeHint(mExtrasEditorText, R.id.active_booking_payment_extras_editor_hint);
		initializeHint(mTollEditText, R.id.active_booking_payment_toll_hint);
		initializeHint(mTipEditText, R.id.active_booking_payment_tip_hint);
		initializeHint(mPPLEditText, R.id.active_booking_payment_ppl_hint);
		initializeHint(mWaitingEditText, R.id.active_booking_payment_waiting_hint);
		initializeHint(mAccountText, R.id.active_booking_payment_account_hint);
		initializeHint(mAccountPINText, R.id.active_booking_payment_account_pin_hint);
		initializeHint(mVoucherText, R.id.active_booking_payment_voucher_hint);
		initializeHint(mMileageEditText, R.id.active_booking_payment_mileage_hint);
		initializeHint(mEmailText, R.id.active_booking_payment_email_hint);
	}

	/**
	 * The listener is kept in the field's tag so clearHint can remove the same instance later;
	 * this replaces any other tag the field had.
	 */
	private void initializeHint(EditText field, int hintResId) {
		TextView hint = (TextView) findView(hintResId);
		field.setTag(new HintTextChangedListener(hint));
		field.addTextChangedListener((HintTextChangedListener) field.getTag());
	}

	private void clearHints() {
		clearHint(mFareEditText);
		clearHint(mExtrasEditText);
		clearHint(mExtrasEditorText);
		clearHint(mTollEditText);
		clearHint(mTipEditText);
		clearHint(mPPLEditText);
		clearHint(mWaitingEditText);
		clearHint(mAccountText);
		clearHint(mAccountPINText);
		clearHint(mVoucherText);
		clearHint(mMileageEditText);
		clearHint(mEmailText);
	}

	/**
	 * Removes the listener that initializeHint stored in the tag; onDestroy runs this through
	 * clearHints so the fields drop their references to the hint views.
	 */
	private void clearHint(EditText field) {
		if (field == null)
			return;
		field.removeTextChangedListener((HintTextChangedListener) field.getTag());
	}

	/**
	 * Keeps the form data and shows the reload button on the UI thread; nothing reloads until the
	 * driver taps it and reloadBooking runs.
	 */
	@SuppressWarnings("unchecked")
	public void showReload(belroNexActivity.ShowBookingForm data) {
		mData = data;
		Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this) {
			@Override
			public void run() {
				mParent.get().mReloadButton.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Hides the button first, then replays the parked form data once; with no data parked the tap
	 * only hides the button.
	 */
	private void reloadBooking() {
		mReloadButton.setVisibility(View.GONE);
		if (mData != null) {
			Service().showBookingForm(mData.booking, mData.sameBooking, mData.reload, mData.completed);
			mData.clear();
			mData = null;
		}
	}

	/**
	 * Both helpers treat a missing calculator as false, so callers need not test mCalculator
	 * first.
	 */
	private boolean isMeterFixedFareBeforePOB() {
		return (mCalculator != null) && mCalculator.isMeterFixedFareBeforePOB();
	}

	private boolean isMeterStreetJobFixedFare() {
		return (mCalculator != null) && mCalculator.isMeterStreetJobFixedFare();
	}

	/**
	 * Opens the editor only when the booking config produced an extras list; the edited charges
	 * come back through updateExtras.
	 */
	private void openExtrasEditor() {
		hideKeybord();
		if ((mExtraCharges != null) && (mExtraCharges.length > 0)) {
			Service().showExtrasView(0.0f, mExtraCharges, mBooking.getSegment(),
					new WeakObjectRunnable<ActiveBookingView, ExtraCharge[]>(this) {
						@Override
						public void run(ExtraCharge[] data) {
							mParent.get().updateExtras(data);
						}
					});
		}
	}

	/**
	 * Spreads a passenger count to every extra charge for one segment and to the calculator, then
	 * recomputes the extras total.
	 */
	private void updateExtrasPassengers(int segment, int passengers) {
		// A count of 0 or below is passed on as 1, so an empty passengers field counts as one
		// passenger here.
		int p = Math.max(1, passengers);
		if ((mExtraCharges != null) && (mExtraCharges.length > 0)) {
			for (int i = 0; i < mExtraCharges.length; i++)
				mExtraCharges[i].setPassengers(segment, p);
		}
		updateExtras(mExtraCharges);
		if (mCalculator != null) {
			mCalculator.updateExtrasPassengers(segment, p);
			mCalculator.updateExtras(mCalculator.getExtrasList(), false);
		}
	}

	private void updateExtras(ExtraCharge[] changes) {
		// changes is read position by position against mExtraCharges, so it has to come in the
		// same order as that array.
		if ((mExtraCharges != null) && (mExtraCharges.length > 0) && (changes != null) && (changes.length > 0)) {
			for (int i = 0; i < changes.length; i++)
				mExtraCharges[i].setSegmentsData(changes[i].getSegmentsData());
		}
		// The total covers the current segment only; getDetailedExtrasTotal sums getTotalValue
		// across the charges instead.
		double _extras = 0.0f;
		if ((mExtraCharges != null) && (mExtraCharges.length > 0))
			for (ExtraCharge c : mExtraCharges)
				_extras += c.getValue(mBooking.getSegment());
		mDetailedExtras = _extras;
		// Formatted with two decimals in the default locale, so 3.5 shows as 3.50.
		mExtrasEditorText.setText(String.format("%1$.2f", _extras));
		// The meter hears about extras only while hired, on board, paused or in payment; the PIM
		// is told in every state.
		if ((mCalculator != null) && mCalculator.isMeterAvailable() && (belroNexMeterManager.getInstance() != null) &&
				((belroNexMeterManager.getInstance().getState() == belroNexMeterState.HIRED) ||
						(belroNexMeterManager.getInstance().getState() == belroNexMeterState.POB) ||
						(belroNexMeterManager.getInstance().getState() == belroNexMeterState.PAYMENT) ||
						(belroNexMeterManager.getInstance().getState() == belroNexMeterState.PAUSED))) {
			belroNexMeterManager.getInstance().extrasChanged(ExtraCharge.getBookingExtras(mBooking.getSegment(), mExtraCharges));
		}
		if (PIMManager.getInstance() != null) {
			PIMManager.getInstance().extrasChanged(ExtraCharge.getBookingExtras(mBooking.getSegment(), mExtraCharges));
		}
	}

	protected void hideETA() {
		mETAContainer.setVisibility(View.GONE);
	}

	@SuppressWarnings("unchecked")
	protected void saveETA() {
		final Booking data = mBooking;
		if (data == null)
			return;
		String except_word = mETAText.getText().toString().trim();
		// A blank box sends 5 minutes.
		int value = 5;
		if ((except_word != null) && (except_word.length() != 0))
			value = Integer.parseInt(except_word);
		final int eta = value;
		Service().API().updateETA(data.getID(), value, R.string.loader_default_title, new WeakResponseRunnable<Booking, ActiveBookingView>(this) {

			@Override
			public void run(APIResponse<Booking> response) {
				if ((response != null) && response.succeded()) {
					mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(mParent.get()) {
						@Override
						public void run() {
							// The entered minutes are stored in milliseconds, so 7 becomes 420000,
							// before ensureETA restarts the countdown and redraws the button.
							mParent.get().mETA = eta * 60000;
							mParent.get().Service().hideKeybord(mETAText);
							mETAContainer.setVisibility(View.GONE);
							mParent.get().ensureETA(true);
						}
					});
				} else {
					mParent.get().Service().showError(response);
				}
			}
		});
	}

	protected void showETA() {
		mETAContainer.setVisibility(View.VISIBLE);
		// Shows whole minutes, truncating, so 150000 ms displays 2.
		mETAText.setText(String.valueOf(this.mETA / 60000));
	}

	/**
	 * Disables the buttons, then validates; paymentNextValidated re-enables them when validation
	 * fails or a later step stops early.
	 */
	protected void paymentNext(final boolean extraRules) {
		enablePaymentButtons(false);
		hideKeybord();
		validatePayment(new WeakObjectRunnable<ActiveBookingView, Boolean>(this) {
			public void run(Boolean data) {
				mParent.get().paymentNextValidated(data.booleanValue(), extraRules);
			}
		});
	}

	/**
	 * Runs on the UI thread with the outcome of validatePayment. For an account capture it sends
	 * the switchAccount call, whose first round previews the account and second validates it;
	 * otherwise it continues with paymentNextInternal.
	 */
	@SuppressWarnings("unchecked")
	private void paymentNextValidated(boolean result, final boolean extraRules) {
		Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this) {
			@Override
			public void run() {
				// result is the error flag from validatePayment: false means the fields passed and
				// payment continues, true only re-enables the buttons.
				if (!result) {
					getCapturedValues();
					if (isAccountCapture()) {
						String account = mAccountText.getText().toString().trim();
						String pin = null;
						// A required PIN left blank stops here with a field error before any
						// server call.
						if (mustCapturePIN()) {
							pin = mAccountPINText.getText().toString().trim();
							if ((pin == null) || (pin.length() == 0)) {
								mAccountPINText.setError(Service().getString(R.string.active_booking_payment_account_pin_error));
								enablePaymentButtons(true);
								return;
							}
						}
						// The third argument is true on the first round, when no switched account
						// is held yet; convertAccountResponse uses the same test to treat the
						// reply as a preview or as a validation.
						Service().API().switchAccount(account, mBooking.getID(), mSwitchAccountBookingData == null, pin,
								getAccount() != null ? getAccount().getFields() : null,
								R.string.loader_default_title,
								new WeakResponseRunnable<Booking, ActiveBookingView>(mParent.get()) {

									@Override
									public void run(APIResponse<Booking> response) {
										mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(mParent.get(),
												response) {

											@Override
											public void run() {
												mParent.get().convertAccountResponse((APIResponse<Booking>) mData, extraRules);
											}
										});
									}
								});
					} else {
						paymentNextInternal(extraRules);
					}
				} else {
					enablePaymentButtons(true);
				}
			}
		});
	}

	/**
	 * Copies the form fields into mPaymentCaptureData for the current segment. Does nothing until
	 * ensurePaymentCaptureData or setBooking has created the capture data.
	 */
	private void getCapturedValues() {
		if (mPaymentCaptureData == null)
			return;
		mPaymentCaptureData.setFare(mBooking.getSegment(), new Double(mFareEditText.getPrice()));
		mPaymentCaptureData.setToll(mBooking.getSegment(), new Double(mTollEditText.getPrice()));
		mPaymentCaptureData.setTip(mBooking.getSegment(), new Double(mTipEditText.getPrice()));
		mPaymentCaptureData.setExtras(mBooking.getSegment(), new Double(mExtrasEditText.getPrice()));
		mPaymentCaptureData.setMileage(mBooking.getSegment(), new Double(mMileageEditText.getPrice()));
		String v = mWaitingEditText.getText().toString();
		// Blank waiting or passenger fields are stored as 0; on the paymentNext path
		// validatePayment has already rejected non-numeric text.
		mPaymentCaptureData.setWaiting(mBooking.getSegment(), (v != null) && (v.length() > 0) ? Integer.parseInt(v) : Integer.valueOf(0).intValue());
		v = mPPLEditText.getText().toString();
		mPaymentCaptureData.setPassengers(mBooking.getSegment(), (v != null) && (v.length() > 0) ? Integer.parseInt(v) : Integer.valueOf(0).intValue());
		// The passenger count also updates the extras and the calculator; with no passengers
		// captured, 1 is used.
		updateExtrasPassengers(mBooking.getSegment(), mPaymentCaptureData.hasPassengers(mBooking.getSegment()) ?
				mPaymentCaptureData.getPassengers(mBooking.getSegment()) : 1);
		v = mVoucherText.getText().toString();
		mPaymentCaptureData.setVoucher(mBooking.getSegment(), (v != null) && (v.length() > 0) ? v : null);
		boolean vr = mVoucherCheckbox.isChecked();
		mPaymentCaptureData.setVoucherReceived(mBooking.getSegment(), new Boolean(vr));
		v = mAccountText.getText().toString();
		mPaymentCaptureData.setAccount(mBooking.getSegment(), (v != null) && (v.length() > 0) ? v : null);
		v = mEmailText.getText().toString();
		mPaymentCaptureData.setEmail(mBooking.getSegment(), (v != null) && (v.length() > 0) ? v : null);
	}

	/**
	 * The back button stays usable only when no meter is available, or when a non-prepaid booking
	 * is under a forced payment type selector that has something to show.
	 */
	private void enablePaymentButtons(boolean isEnabled) {
		mPaymentNextButton.setEnabled(isEnabled);
		mBackButton.setEnabled(isEnabled && ((mCalculator == null) || !mCalculator.isMeterAvailable()
				|| ((mBooking != null) && !mBooking.getPaymentPrepaid() &&
				ClientConfig.getInstance().getForcePaymentSelector() && shouldShowPaymentTypeSelector())));
	}

	/**
	 * Handles both switchAccount rounds. A failed call shows the error and re-enables the buttons.
	 */
	private void convertAccountResponse(APIResponse<Booking> response, final boolean extraRules) {
		if ((response != null) && response.succeded()) {
			if (mSwitchAccountBookingData == null) {
				mSwitchAccountBookingData = response.getResponse();
				// First round: the reply previews the target account, so the form is rebuilt with
				// its config and fields and the driver presses next again.
				updateAccountFields();
			} else {
				// Second round: the reply holds the account's field and PIN errors, and
				// switchAccountReload receives true when any were reported.
				validateFieldsResponse(response.getResponse() != null ? response.getResponse().getAccount() : null,
						new WeakObjectRunnable<ActiveBookingView, Boolean>(this) {

							@Override
							public void run(Boolean data) {
								mParent.get().switchAccountReload(data, extraRules);
							}
						});
			}
		} else {
			Service().showError(response);
			enablePaymentButtons(true);
		}
	}

	/**
	 * reload true means validation reported errors, so the form is rebuilt to show them; false
	 * reloads the booking from the server and continues to payment.
	 */
	private void switchAccountReload(boolean reload, final boolean extraRules) {
		if (reload) {
			updateAccountFields();
		} else {
			Service().loadBookingsDetails(mBooking, new WeakObjectRunnable<ActiveBookingView, Boolean>(this) {
				@Override
				public void run(Boolean data) {
					// Carry the values of the switched account's fields over to the reloaded booking's fields
					if ((mBooking.getAccount() != null) && (mBooking.getAccount().getFields() != null) &&
							(mSwitchAccountBookingData != null) && (mSwitchAccountBookingData.getAccount() != null) &&
							(mSwitchAccountBookingData.getAccount().getFields() != null)) {
						// Example: the reloaded booking has fields A and B and the switched data
						// has B and C; only B's value is copied, A keeps its own and C is dropped.
						HashMap<String, AccountField> fields = new HashMap<String, AccountField>();
						for (AccountField f : mBooking.getAccount().getFields())
							fields.put(f.getKey(), f);
						for (AccountField f : mSwitchAccountBookingData.getAccount().getFields()) {
							if (fields.containsKey(f.getKey())) {
								fields.get(f.getKey()).setVaue(f.getValue());
							}
						}
					}
					// Clearing the switch data makes getConfig, getAccount and getMeterEnabled
					// read the reloaded mBooking again before payment continues.
					mSwitchAccountBookingData = null;
					mParent.get().paymentNextInternal(extraRules);
				}
			});
		}
	}

	/**
	 * Rebuilds the payment panel on the UI thread: blanks fields the new config no longer
	 * captures, rebinds the capture data and repopulates the form.
	 */
	private void updateAccountFields() {
		Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this) {

			@Override
			public void run() {
				mParent.get().clearFields();
				mParent.get().ensurePaymentCaptureData();
				mParent.get().populatePayment();
				mParent.get().enableCompleteButton(true);
			}
		});
	}

	/**
	 * When the current type is a configured card or an allowed SMS link, the card booking config
	 * decides which fields survive; otherwise getConfig does. Fields the chosen config does not
	 * capture are emptied.
	 */
	private void clearFields() {
		boolean hasCard = ((mBooking.getCurrentPaymentType().equalsIgnoreCase(PaymentType.CARD.getValue()) && ClientConfig.getInstance().hasAnyCard()) ||
				(mBooking.getCurrentPaymentType().equalsIgnoreCase(PaymentType.SMSLINK.getValue()) && allowSmsLink()));
		// Voucher mode 2 keeps the voucher text and mode 1 keeps the voucher-received checkbox;
		// any other mode clears both.
		boolean createVoucher = (hasCard ? (ClientConfig.getInstance().getCard().getBooking().getPaymentVoucher() == 2)
				: (getConfig().getPaymentVoucher() == 2));
		if (!createVoucher)
			mVoucherText.setText("");
		createVoucher = (hasCard ? (ClientConfig.getInstance().getCard().getBooking().getPaymentVoucher() == 1)
				: (getConfig().getPaymentVoucher() == 1));
		if (!createVoucher)
			mVoucherCheckbox.setChecked(false);
		if (!isAccountCapture())
			mAccountText.setText("");
		boolean createToll = (hasCard ? (ClientConfig.getInstance().getCard().getBooking().getCaptureToll()) :
				getConfig().getCaptureToll());
		if (!createToll)
			mTollEditText.setText("");
		boolean createTip = (hasCard ? (ClientConfig.getInstance().getCard().getBooking().getCaptureTip()) :
				getConfig().getCaptureTip());
		if (!createTip)
			mTipEditText.setText("");
		// Waiting, extras and mileage survive only without a meter or calculator, because the
		// metered path reads them from the calculator.
		boolean createWait = (hasCard ? (ClientConfig.getInstance().getCard().getBooking().getCaptureWait() != 0) :
				(getConfig().getCaptureWait() != 0)) && (!getMeterEnabled() || (mCalculator == null));
		if (!createWait)
			mWaitingEditText.setText("");
		boolean createPPL = (hasCard ? (ClientConfig.getInstance().getCard().getBooking().getCapturePPL()) :
				getConfig().getCapturePPL());
		if (!createPPL)
			mPPLEditText.setText("");
		boolean createExtras = ((hasCard ? (ClientConfig.getInstance().getCard().getBooking().getCaptureExtras()) :
				getConfig().getCaptureExtras()) && (!getMeterEnabled() || (mCalculator == null)));
		// Extras are also cleared when the config lists extras, since those are entered through
		// the extras editor instead of the plain field.
		if (createExtras && (getConfig().getExtras() != null) && (getConfig().getExtras().length > 0))
			createExtras = false;
		if (!createExtras)
			mExtrasEditText.setText("");
		boolean createMileage = (hasCard ? (ClientConfig.getInstance().getCard().getBooking().getCaptureMileage()) :
				getConfig().getCaptureMileage())
				&& (!getMeterEnabled() || (mCalculator == null));
		if (!createMileage)
			mMileageEditText.setText("");
		boolean createEmail = (hasCard ? (ClientConfig.getInstance().getCard().getBooking().getCaptureEmail()) :
				getConfig().getCaptureEmail());
		if (!createEmail)
			mEmailText.setText("");
		// Storing the blanked fields right away keeps mPaymentCaptureData in step with the form.
		getCapturedValues();
	}

	/**
	 * Continues after validation. Without a payment record, one is created for the booking's
	 * payment type and makePayment runs after it; with a controllable meter, the meter is moved to
	 * VACANT instead of paying here; otherwise makePayment runs directly.
	 */
	private void paymentNextInternal(final boolean extraRules) {
		if ((mBooking != null) && (mBooking.getPayment() == null)) {
			createPayment(mBooking.getPaymentType(), mBooking.getReferrerId(), extraRules, new WeakRunnable<ActiveBookingView>(this) {

				@Override
				public void run() {
					mParent.get().hideKeybord();
					mParent.get().makePayment(extraRules);
				}
			});
		} else if ((mCalculator != null) && mCalculator.isMeterEnabled() && (belroNexMeterManager.getInstance() != null)
				&& belroNexMeterManager.getInstance().canControlStatus()) {
			belroNexMeterManager.getInstance().changeState(belroNexMeterState.VACANT);
		} else {
			makePayment(extraRules);
		}
	}

	/**
	 * Toggles the free state on the server. On success the local reason flips: 4 becomes 1 and any
	 * other value becomes 4, and freeButton redraws on the UI thread.
	 */
	public void free() {
		Service().API().free(0, new WeakResponseRunnable<Driver, ActiveBookingView>(ActiveBookingView.this) {

			@Override
			public void run(APIResponse<Driver> response) {
				if ((response != null) && response.succeded()) {
					if ((mParent.get().mBooking != null) && (mParent.get().mBooking.getData() != null)) {
						mParent.get().mBooking.getData().setReason(mParent.get().mBooking.getData().getReason() == 4 ? 1
								: 4);
					}
					if (mParent.get().Service() != null) {
						mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(mParent.get()) {
							@Override
							public void run() {
								freeButton();
							}
						});
					}
				} else {
					mParent.get().Service().showError(response);
				}
			}
		});
	}

	/**
	 * Redraws the free button. The meter view is updated even without a booking; the local button
	 * needs booking data, and its text offers undo while the reason is 4.
	 */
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

		// Available with reason 4 uses the undo background, available otherwise the free
		// background, and unavailable the common bottom background; setBackground needs API 16, so
		// older devices use setBackgroundDrawable.
		Drawable background = getContext().getResources().getDrawable(getThemeResourceId(mCurrentFreeAvailability ? mBooking.getData().getReason() == 4 ? R.attr.active_booking_details_undo_free_button : R.attr.active_booking_details_free_button : R.attr.button_common_bottom_background));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			mFreeButton.setBackground(background);
		else
			mFreeButton.setBackgroundDrawable(background);
	}

	/**
	 * Adjusts the minutes typed in the ETA box without sending them; values below 0 are clamped,
	 * so 0 minus 1 stays 0 and a blank box plus 1 gives 1.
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
	 * Asks the server to switch the booking to cash; the switch button stays disabled until
	 * switchCashResponse re-enables it.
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

	/**
	 * On success switchCashSuccess runs on the UI thread; on failure the payment type selector is
	 * re-enabled and the error shown.
	 */
	protected void switchCashResponse(final String newPaymentType,final boolean bypassRules,final APIResponse<Booking> response) {

		final boolean reload = response != null && response.getResponse() != null && response.getResponse().getReload();
		if (response != null && response.succeded())
			Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this,newPaymentType) {
				@Override
				public void run() {
					mParent.get().switchCashSuccess((String) mData,reload,bypassRules);
				}
				});
		else {
			ensurePaymentTypeSelectorEnabled();
			Service().showError(response);
		}

		// Posted on both outcomes, so the switch button disabled in switchCash comes back either
		// way.
		Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this){
			@Override
			public void run() {
				mSwitchPaymentButton.setEnabled(true);
			}
		});
	}

	/**
	 * Metered bookings, a non-cash target or a type that needs capture go on to createPayment,
	 * after reloading the booking when the server asked for it; a plain cash switch with nothing
	 * to capture completes the booking directly.
	 */
	protected void switchCashSuccess(final String newPaymentType,final boolean reload,final boolean bypassRules) {
		if ((mBooking.getMeterEnabled() && mCalculator != null) || newPaymentType.compareToIgnoreCase(PaymentType.CASH.getValue()) != 0 || mustCapture(newPaymentType)) {
			if (reload) {
				Service().API().getBookingDetails(mBooking.getID(),R.string.loader_default_title,new WeakResponseRunnable<Booking, ActiveBookingView>(this,newPaymentType) {
					@Override
					public void run(APIResponse<Booking> response) {
						// Read before mBooking is replaced so the referrer survives the reload.
						final String referrerId = mParent.get().mBooking.getReferrerId();

						if (response != null && response.succeded() && response.getResponse() != null) {
							Booking newBooking = response.getResponse();
							// A changed payment type on the server discards the locally selected one
							if (mParent.get().mBooking != null && mParent.get().mBooking.getPaymentType() != null && newBooking != null && newBooking.getPaymentType() != null && mParent.get().mBooking.getPaymentType().compareToIgnoreCase(newBooking.getPaymentType()) != 0)
								mParent.get().mChangedPaymentType = null;

							mParent.get().mBooking = newBooking;
							// A locally chosen type or a referrer is reapplied so it survives the
							// swap to the freshly loaded booking.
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
						// createPayment runs even when the reload failed, then against the booking
						// already held.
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
	 * Finishes an invoice booking from the totals panel. Branch order: shared drop-off,
	 * summary-first completion, a signature requested on a meter or PIM device, the customer
	 * signature screen, the driver signature screen, and finally paying with no signature.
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
			// When a meter or PIM device was asked for the signature, no on-screen customer
			// signature is taken; only a required driver signature is still captured here.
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
				// The class passed here becomes PaymentCall.from, which ensureActiveNotVisible
				// hides once payment succeeds.
				processPayment(null,bypassRules,PaymentSignatureView.class);
			}
		}
	}

	/**
	 * Shows the customer signature screen with the amount the config wants printed on it, then
	 * hands the signature to the driver signature step or straight to payment.
	 */
	private void proccedAccountSignature(final boolean bypassRules) {
		if (mBooking.getMeterEnabled() && mCalculator != null)
			mCalculator.Completed();

		showMeterNotifier(false);

		// Waiting minutes captured for this segment, or 0, passed to the signature screen.
		int segmentWait = mPaymentCaptureData.hasWaiting(mBooking.getSegment()) ? mPaymentCaptureData.getWaiting(mBooking.getSegment()) : 0;

		boolean hasMeter = mBooking.getMeterEnabled() && mCalculator != null;
		// Amount source order: the running meter, then the summary totals, then the booking
		// payment, then 0; meterCost follows the same order with cost values.
		final double meterAmount = hasMeter ? mCalculator.getTotalPrice()
				: mPaymentTotals != null ? mPaymentTotals.getPriceTotal() : mBooking.getPayment() != null ? mBooking.getPayment().getPrice() : 0.00f;

		final double meterCost = hasMeter ? mCalculator.getTotalCost()
				: mPaymentTotals != null ? mPaymentTotals.getCostTotal() : mBooking.getPayment() != null ? mBooking.getPayment().getCost() : 0.00f;

		// Meter mileage is the actual distance when the config says ACTUAL, else the charged
		// distance; without a meter a captured mileage wins over the distance calculator.
		final double meterMileage = hasMeter ? mBooking.getConfig().getDisplayMileageType() == DisplayMileageType.ACTUAL ? mCalculator.getDistance() : mCalculator.getChargedDistance() :
								!mPaymentCaptureData.hasMileage(mBooking.getSegment()) ? 
									mDistanceCalculator != null ?  FareCalculator.toUnitDistance(mDistanceCalculator.getMeters()) : 0.00f					  										  			
															: mPaymentCaptureData.getMileage(mBooking.getSegment());	


		final double displayedAmount = mBooking.getConfig().getDisplayType() == DisplayType.Cost && mBooking.getConfig().getRequireSignatureLabel() == SignatureDisplayType.Cost ?  meterCost :  meterAmount;

		// Example: label No shows 0; display Mileage shows the mileage; display Cost with a Cost
		// label shows the cost; every other case shows the price.
		final double amountPayment = mBooking.getConfig().getRequireSignatureLabel() != SignatureDisplayType.No ? mBooking.getConfig().getDisplayType() == DisplayType.Mileage ? 
																			meterMileage :
																			displayedAmount
																: 0.00f;

		// The last flag tells the signature screen whether a driver signature follows.
		Service().showPaymentSignatureView(amountPayment,mBooking.getConfig().getDisplayType() == DisplayType.Mileage, segmentWait, false,true,mBooking != null && mBooking.getConfig().getRequireDriverSignature() == RequireDriverSignature.Yes,new WeakObjectRunnable<ActiveBookingView, byte[]>(this) {

			@Override
			public void run(byte[] signature) {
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
	 * Captures the driver's signature; saveDriverSignature uploads it before the customer
	 * signature, which may be null, goes into payment.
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
	 * A cancelled driver signature or a failed upload ends in errorSignature, so no payment is
	 * sent.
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
	 * Undoes the pause taken for signing: a metered job resumes and its notifier shows again, and
	 * the orientation is re-applied.
	 */
	private void errorSignature() {
		if (mCalculator != null && mBooking.getMeterEnabled()) {
			mCalculator.ResumeJob();		
			showMeterNotifier(false);
		}
		Service().setOrientation(Service().getOrientation());
	}

	/**
	 * Finishes a non-invoice booking from the totals panel, routing by state and current payment
	 * type: drop-off, summary-first completion, payment data already given by a meter or PIM, cash
	 * or unprocessed payment, invoice, prepaid card, CARDONE, SMS link, and finally card.
	 */
	public void proccedCashCard(final boolean bypassRules) {
		enableFinishButtons(false);

		if (isDropOff()) {
			// A shared drop-off paid by card through a PIM does nothing here; the segment is
			// settled when the PIM reports the payment through payment().
			if(PIMManager.getInstance() == null || !mBooking.getCurrentPaymentType().equalsIgnoreCase(PaymentType.CARD.getValue()))
				finishDropOff(bypassRules);
		}
		else if (mComplete) {
			completeInternal(bypassRules);
		}
		else if (mPaymentData != null) {
			// Payment data stored earlier by setPaymentData is used instead of asking again. Tip
			// and surcharge go into the calculator first so amounts computed from it include them;
			// non-card data pays with its signature, its payment date sitting in the id position.
			if (mCalculator != null) {
				mCalculator.setTip(mPaymentData.Tip);
				mCalculator.setSurcharge(mPaymentData.Surcharge);
			}

			if (mPaymentData.PaymentType == PaymentType.CARD) {
				JSONObject data = new JSONObject();
				try {
					data.put("authcode",mPaymentData.CardAuthCode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The PIM's card account ids are sent when it has an account; otherwise both stay
				// 0.
				Type pimAccount = PIMManager.getInstance().getAccount();
				int accountId = 0;
				int accountCardId = 0;
				if (pimAccount != null) {
					accountId = pimAccount.getAccountId();
					accountCardId = pimAccount.getAccountCardId();
				}

				// Arguments by position: email, tip, surcharge, commission 0, card number, account
				// id, account card id, owner name null, expiry month and year, cvv null, extra
				// card data as JSON with the auth code, payment date, print false, bypass rules,
				// driver rating, no callback.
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
			// Cash, or a payment the config marks as not processed by the app, completes with no
			// card step.
			processCashPayment(bypassRules);
		}
		else if (mBooking.isInvoicePayment()) {
			// An invoice booking can still be paid by card after the driver confirms; cancelling
			// leaves the booking as it is.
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

	private boolean mustCapture(String newPaymentType) {
		if (mBooking == null)
			return false;

		if (newPaymentType == null)
			return false;

		if (newPaymentType.equalsIgnoreCase(PaymentType.INVOICE.getValue()) && mustCaptureAccount())
				return true;

		boolean requireMeter = mBooking.getMeterEnabled() && mCalculator != null;	
		boolean requireCard = (newPaymentType != null) && (newPaymentType.equalsIgnoreCase(PaymentType.CARD.getValue()) && ClientConfig.getInstance().hasAnyCard())
									|| (newPaymentType.equalsIgnoreCase(PaymentType.SMSLINK.getValue()) && allowSmsLink());


		if (mBooking.getConfig().getCaptureFare() && !requireMeter)
			return true;

		if (mCalculator != null && mCalculator.isMeter() && !mCalculator.isMeterEnabled() && ClientConfig.getInstance().getMeterFallback() == MeterFallback.Capture)
			return true;	

		if (requireCard && !requireMeter)
			return true;

		boolean requireCardFieldsAll = ClientConfig.getInstance().getCard().getBooking().getCaptureEmail()
								|| ClientConfig.getInstance().getCard().getBooking().getCaptureToll() || ClientConfig.getInstance().getCard().getBooking().getCaptureTip() 
								|| ClientConfig.getInstance().getCard().getBooking().getCapturePPL();

		if (requireMeter && requireCard && requireCardFieldsAll)
			return true;

		boolean requireFieldsAll = mBooking.getConfig().getCaptureEmail() || mBooking.getConfig().getCaptureToll() || mBooking.getConfig().getCaptureTip() || mBooking.getConfig().getCapturePPL(); 

		if (requireMeter && !requireCard && requireFieldsAll)
			return true;	

		boolean requireAllCardFields =  ClientConfig.getInstance().getCard().getBooking().getCaptureExtras() || ClientConfig.getInstance().getCard().getBooking().getCaptureToll() || ClientConfig.getInstance().getCard().getBooking().getCaptureTip() 
				|| ClientConfig.getInstance().getCard().getBooking().getCapturePPL() || ClientConfig.getInstance().getCard().getBooking().getCaptureWait() != 0
				|| ClientConfig.getInstance().getCard().getBooking().getCaptureMileage() || ClientConfig.getInstance().getCard().getBooking().getPaymentVoucher() != 0
				|| ClientConfig.getInstance().getCard().getBooking().getCaptureEmail();


		if (!requireMeter && requireCard && requireAllCardFields)
			return true;


		boolean requireAllFields = mBooking.getConfig().getCaptureExtras() || mBooking.getConfig().getCaptureToll() || mBooking.getConfig().getCaptureTip() 
								|| mBooking.getConfig().getCapturePPL() || mBooking.getConfig().getCaptureWait() != 0
								|| mBooking.getConfig().getCaptureMileage() || mBooking.getConfig().getPaymentVoucher() != 0
								|| mBooking.getConfig().getCaptureEmail();

		if (!requireMeter && !requireCard && requireAllFields)
			return true;		

		return false;
	}

	private boolean mustCaptureAccount() {
		return mustCaptureAccountFields() || isAccountCapture() || mustCapturePIN();
	}

	private boolean mustCapturePIN() {
		return isAccountCapture() && getAccount() != null && getAccount().getPINRequired();
	}

	private boolean mustCaptureAccountFields(){
		return mBooking != null && PaymentType.INVOICE.getValue().equalsIgnoreCase(mBooking.getCurrentPaymentType()) && getAccount() != null && getAccount().getFields() != null;
	}

	public void makePayment(final boolean bypassRules){
		try {
			if (isDropOff()){
				if (PIMManager.getInstance() != null && mBooking.getCurrentPaymentType().equalsIgnoreCase(PaymentType.CARD.getValue()) || mBooking.getConfig().getForcePaymentSummary() != 2) {
					makePaymentInternal(bypassRules);
				} else {
					finishDropOff(bypassRules);
				}
				return;
			}

			if (mCalculator != null && (mCalculator.isMeterEnabled() || PIMManager.getInstance() != null) && mCalculator.getBooking() != null) {
				mLastpaymentId = mCalculator.getBooking().getPaymentId();
			}

			if (PIMManager.getInstance() != null && mBooking != null && mBooking.getMeterEnabled() && mCalculator != null && !mBooking.getCurrentPaymentType().equalsIgnoreCase(PaymentType.INVOICE.getValue())){
				if (mCalculator.getPayment() == false) {
					mCalculator.Payment(false, null);

					if (shouldShowSummary()) {
						makePaymentInternal(bypassRules);
						return;
					}
				}

				if (!PushedConfig.getInstance().isVerifonePIM()) {
					new belroNexAlertDialog(Service())
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(com.belroNex.DriverMC.R.string.active_booking_force_finish_confirm_title)
					.setMessage(com.belroNex.DriverMC.R.string.active_booking_force_finish_confirm_message)
					.setPositiveButton(com.belroNex.DriverMC.R.string.active_booking_force_finish_confirm_force, new WeakDialogInterfaceOnClickListener<ActiveBookingView>(this) {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							View().makePaymentFinish(bypassRules); // Regular flow: custom pim
						}
					})
					.setNegativeButton(com.belroNex.DriverMC.R.string.active_booking_force_finish_confirm_retry, new WeakDialogInterfaceOnClickListener<ActiveBookingView>(this) {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mView.get().mCalculator.Payment(false, null); // Regular flow: custom pim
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

		return (cardConfig && ClientConfig.getInstance().hasAnyCard() ? ClientConfig.getInstance().getCard().getBooking() : booking.getConfig()).getCapturePPL() && meterInUse && mCalculator.isMeterEnabled() ? mCalculator.getPassengers() : (!mPaymentCaptureData.hasPassengers() ? mDefaultPassengers : mPaymentCaptureData.getPassengers());
	}

	private boolean isDropOff() {
		return mBooking != null && BookingStatus.ARRIVED.name().equalsIgnoreCase(mBooking.getStatus()) && mBooking.isShared() && mBooking.getSharedSegments() > mBooking.getSegment();
	}

	private void finishSharedSegment(final int segment, final int passengers, final String ref, final String authCode, final String cardNumber, final String schema, final Runnable runnable){
		if (mCalculator != null) {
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
		dropoff.getData().setFare(detail.getFare() / 100d);
		dropoff.getData().setTip(detail.getTip() / 100d);
		dropoff.getData().setExtras(detail.getExtras() / 100d);
		dropoff.getData().setToll(detail.getTolls() / 100d);
		dropoff.getData().setServiceCharge(detail.getServiceCharge() / 100d);
		dropoff.getData().setWaitingFare(detail.getWaitingFare() / 100d);
		dropoff.getData().setExtrasDetails(detail.getExtrasDetails());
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
			meters = !mPaymentCaptureData.hasMileage(mBooking.getSegment()) ? (mDistanceCalculator != null ? mDistanceCalculator.getMeters() : 0) : (int) ClientConfig.getInstance().getDistanceMeters(mPaymentCaptureData.getMileage(mBooking.getSegment()));
			distance = !mPaymentCaptureData.hasMileage(mBooking.getSegment()) ? (mDistanceCalculator != null ? FareCalculator.toUnitDistance(mDistanceCalculator.getMeters()) : 0d) : mPaymentCaptureData.getMileage(mBooking.getSegment());
			meterSource = !mPaymentCaptureData.hasMileage(mBooking.getSegment()) ? 0 : 2;
			waitingTime = !mPaymentCaptureData.hasWaiting(mBooking.getSegment()) ? 0 : mPaymentCaptureData.getWaiting(mBooking.getSegment());
		}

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
								mParent.get().mPaymentTotals = response.getResponse();
								mParent.get().showView(TOTAL_VIEW);
							}
						});
					} else {
						mParent.get().Service().showError(response);
					}
				}
			}
		);
	}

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

								if (data.callback != null) {
									data.callback.run();
								} else if (mParent.get().checkMustCapture(booking.getCurrentPaymentType())) {
									mParent.get().showView(PAYMENT_VIEW);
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

								data.clear();
							}
						});
					} else {
						mParent.get().ensurePaymentTypeSelectorEnabled();
						mParent.get().Service().showError(response);
					}

					enableCompleteButton(true);
				}
			});		
		} else {
			if (paymentType.compareToIgnoreCase(booking.getCurrentPaymentType()) != 0) {
				mChangedPaymentType = paymentType;
			}
			booking.setPayment(booking.getPayment(), paymentType, referrerId);
			enableCompleteButton(true);

			if (!wasPrepaidCardAccount() && !booking.getPaymentType().equalsIgnoreCase(com.belroNex.API.PaymentType.CASH.getValue()) && booking.getConfig().getSwitchAvailable() && com.belroNex.API.PaymentType.CASH.getValue().equalsIgnoreCase(paymentType)) {

				Service().API().switchCash(booking.getID(), com.belroNex.DriverMC.R.string.loader_default_title, new WeakResponseRunnable<Booking, ActiveBookingView>(this, paymentType) {
					@Override
					public void run(APIResponse<Booking> response) {
						mParent.get().switchCashResponse((String)mData, bypassRules, response);
					}
				});
			} else {
				if (checkMustCapture(booking.getCurrentPaymentType())){
					showView(PAYMENT_VIEW);
				} else {
					if (mCalculator != null && mCalculator.isMeterEnabled() && belroNexMeterManager.getInstance() != null && belroNexMeterManager.getInstance().canControlStatus()) {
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

	private void ensurePaymentCaptureData () {
		if (mPaymentCaptureData == null) {
			mPaymentCaptureData = new PaymentCapture();
		}
		mPaymentCaptureData.setBooking(getConfig(), getAccount(), mBooking.getPaymentType(), mBooking.getCurrentPaymentType(),
				getMeterEnabled(), mCalculator, mBooking.getSharedSegments(), mBooking.getSegment());
	}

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
		return mCalculator != null && mCalculator.isMeter() ? mCalculator.canChangeState() : true;
	}

	private void ensureCompleteBooking () {
		if (mBooking.getMeterEnabled()) {
			if (mCalculator != null) {
				mCalculator.Completed();
			}
		}
		if (PushedConfig.getInstance().getPaymentDevice() == null) {
			showMeterNotifier(false);
		}
	}

	private void calculatePaymentDetail(final ObjectRunnable<PaymentDetail> callback) {
		final Booking booking = mBooking;
		if (booking == null) {
			return;
		}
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

	private void populateTransactions(Transaction[] transactions) {
		if (transactions == null) {
			return;
		}
		HashMap<String, Integer> map = new HashMap<>();
		for (int i = 0; i < mTransactions.size(); i++) {
			if (mTransactions.get(i) != null) {
				map.put(mTransactions.get(i).getRef(), i);
			}
		}
		for (int i = 0; i < transactions.length; i++) {
			Transaction t = transactions[i];
			if (map.containsKey(t.getRef())) {
				mTransactions.set(map.get(t.getRef()), t);
			} else {
				mTransactions.add(i, t);
				for (Map.Entry<String, Integer> entry : map.entrySet()) {
					if (entry.getValue() >= i) {
						entry.setValue(entry.getValue() + 1);
					}
				}
				map.put(t.getRef(), i);
			}
		}
	}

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
			tip = mMath.toInt(mBooking.getPayment().getTipValue((fare + toll + e + wc + sc) / 100.0));
		}

		return new PaymentDetail(fare, wc,
				toll, tip, e, sc, mBooking.isShared() ? 0 : mMath.toInt(mTotalPaid), ExtraCharge.getDetailedExtrasJSON(
				mBooking.getSegment(),
				hasMeter ? mCalculator.getExtrasList() : mExtraCharges));
	}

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

	private void processAuthorizedTransactionResponse(Transaction authorized, PaymentDetail data, boolean bypassRules) {
		if (authorized == null) {
			showCreditCardView(bypassRules, data);
		} else if (!authorized.isSuccesfull()) {
			showChoosePaymentTypeDialog(bypassRules);
		} else {
			processPayment(null, false, null);
		}
	}

	private Transaction getAuthorizedTransaction() {
		if (mTransactions == null || mTransactions.size() == 0) {
			return null;
		}
		for (Transaction t : mTransactions) {
			if (t != null && t.isAuthorized()) {
				return t;
			}
		}
		return null;
	}

	private void finishAuthorizedTransaction(final PaymentDetail data, final Transaction authorized,
											 final ObjectRunnable<Transaction> callback) {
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
			if (shouldShowSummary()) {
				mComplete = true;
				makePaymentInternal(metered);
			} else {
				completeInternal(metered);
			}
		}
	}

	private void completeInternal(boolean metered) {
		if (!mIsCompleting.compareAndSet(false, true)) {
			return;
		}
		final boolean hasMeter = mBooking.getMeterEnabled() && mCalculator != null;
		int meters = hasMeter ? mCalculator.getMeters() : 0;
		if (mCalculator.isMeter() && meters == 0) {
			meters = (mDistanceCalculator != null ? mDistanceCalculator.getMeters() : 0);
		}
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
								enableCompleteButton(true);
							}
						});
					}
				});
	}

	private void printReceipt(final int id, boolean isPrepaid) {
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
										View().endBooking(id);
									}
								}).show();
			}
		} else {
			endBooking(id);
		}
	}

	private void endBooking(int id) {
		if (mBooking != null) {
			Service().ensureActiveNotVisible(
					mBooking.getMeterEnabled()
							? ActiveBookingMeterView.class
							: ActiveBookingView.class, id);
		}
	}

	protected void madecontact(final int zoneId, final int areaId, final int eta, final boolean overrideProblem) {
		mLastpaymentId = 0;
		if (mBooking.getConfig().getShowTicket() && mBooking.getPickupOrder() == 1) {
			Service().showTicketView(false);
			enableCompleteButton(true);
		} else {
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
					madecontactInternal(zoneId, areaId, eta, overrideProblem);
				}
			} else {
				madecontactInternal(zoneId, areaId, eta, overrideProblem);
			}
		}
	}

	private void madecontactInternal(int zoneId, int areaId, int eta, boolean overrideProblem) {
		Service().API().madecontact(mBooking.getID(), mBooking.getCallLogs(getContext()),
				zoneId, areaId, eta, overrideProblem, mAutoArriveTimestamp,
				R.string.loader_default_title,
				new WeakResponseRunnable<Booking, ActiveBookingView>(this) {
					@Override
					public void run(final APIResponse<Booking> data) {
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

	private void madecontactResponse(APIResponse<Booking> response)
	{
		final Booking mOldBooking = mBooking;
		if (response != null && response.succeded() && response.getResponse() != null)
		{
			if (Service().getActiveRequest().getArrivedLocation() == null)
			{
				Service().getActiveRequest().setArrivedLocation(Service().GPS().getLastLocation());
			}

			if (mOldBooking != null)
			{
				mAutoArriveTimestamp = 0;
				mOldBooking.setStatus(response.getResponse().getStatus());
				mOldBooking.setContactDate(response.getResponse().getContactDate());
				mOldBooking.setArriveDate(response.getResponse().getArriveDate());
				mOldBooking.setPickupOrder(response.getResponse().getPickupOrder());

				if(mCalculator != null 
						&& mCalculator.isMeter()
						&& mCalculator.getCurrentMeterData() != null)
				{
					response.getResponse().setExternalTripId(mCalculator.getCurrentMeterData().ExternalTripId);
				}

				belroNexDatabase.getInstance().createBooking(response.getResponse());
				if (mOldBooking.shouldStartEnabled() && mCalculator != null)
				{
					mCalculator.Start(mOldBooking);

					if(!mCalculator.isStarted() && 
							( BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mOldBooking.getStatus())||  mOldBooking.getPickupOrder() > 1))
					{
						mCalculator.StartJob();
					}
				}

				if(mOldBooking != null && mOldBooking.getMeterEnabled() && mCalculator != null)
				{
					if(mCalculator != null 
								&&
								mCalculator.isMeterAvailable() 
									&& 
								belroNexMeterManager.getInstance() != null 
									&& 
								(belroNexMeterManager.getInstance().getState() == belroNexMeterState.HIRED
									|| 
								 belroNexMeterManager.getInstance().getState() == belroNexMeterState.POB
										||
								 belroNexMeterManager.getInstance().getState() == belroNexMeterState.PAYMENT
										||
								 belroNexMeterManager.getInstance().getState() == belroNexMeterState.PAUSED)
						&& mCalculator.getExtrasList() != null
						&& mCalculator.getExtrasList().length > 0)
					{
						belroNexMeterManager.getInstance().extrasChanged(ExtraCharge.getBookingExtras(mOldBooking.getSegment(), mCalculator.getExtrasList()));
					}

					if(PIMManager.getInstance() != null)
					{
						PIMManager.getInstance().extrasChanged(ExtraCharge.getBookingExtras(mOldBooking.getSegment(), mCalculator.getExtrasList()));
					}

					showMeterNotifier(false);

					Service().showActiveBookingMeterView();
				}
				else if (mDistanceCalculator != null)
				{
					mDistanceCalculator.Start(mOldBooking);
				}
			}

			populateDetails();
		}
		else
		{
			Service().showError(response);
		}

		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("RELEASING MADE CONTACT");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		if(MeterEventsQueue.getInstance() != null)
			MeterEventsQueue.getInstance().release();

		enableCompleteButton(true);

		if(mOldBooking != null && mOldBooking.isShared())
		{
			print(false, mOldBooking, null);

			if (mCalculator != null)
			{
				mCalculator.setCapture(false);
				mCalculator.ResumeJob();
			}

			showMeterNotifier(false);

			showView(DETAILS_VIEW);

			if (Service() != null && !Service().isMeterActiveView())
			{
				Service().setDisableShowMeterTimer(false);
				Service().showPreviousView(com.belroNex.Views.ActiveBookingMeterView.class, com.belroNex.Views.ActiveBookingView.class);
			}
		}
	}

	// skipPrompt prints straight away; otherwise the driver is asked unless auto receipts are on
	private void print(final boolean skipPrompt, final Booking mOldBooking, final Runnable onReceiptPrintComplete)
	{
		if (mOldBooking == null || Service() == null || !Service().hasPrinter() || mOldBooking.getPaymentPrepaid())
		{
			if (onReceiptPrintComplete != null)
			{
				onReceiptPrintComplete.run();
			}

			return;
		}

		if (skipPrompt || ClientConfig.getInstance().getAutoReceipt())
		{
			Service().printReceipt(mOldBooking.getID());

			if (onReceiptPrintComplete != null)
			{
				onReceiptPrintComplete.run();
			}
		}
		else
		{
			new belroNexAlertDialog(Service()).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(com.belroNex.DriverMC.R.string.active_booking_print_title)
				.setPositiveButton(com.belroNex.DriverMC.R.string.active_booking_print_YES, new WeakDialogInterfaceOnClickListener<ActiveBookingView>(this, onReceiptPrintComplete)
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						View().Service().printReceipt(mOldBooking.getID());

						Runnable mData = (Runnable) this.mData;

						if (mData != null)
						{
							mData.run();
						}
					}
				})
				.setNegativeButton(com.belroNex.DriverMC.R.string.active_booking_print_NO, new WeakDialogInterfaceOnClickListener<ActiveBookingView>(this, onReceiptPrintComplete)
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Runnable mData = (Runnable) this.mData;

						if (mData != null)
						{
							mData.run();
						}
					}
				})
				.show();
		}
	}

	public void showMeterNotifier(final boolean hide)
	{
		Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this)
		{
			@Override
			public void run()
			{
				if (mMeterNotifierView != null )
				{
					if (mCalculator.isAvailable() && !hide)
					{
						mMeterNotifierView.showView();
						mMeterNotifierView.show();
					}
					else
					{
						mMeterNotifierView.hide();
					}
				}

				if(PushedConfig.getInstance().getOrientation() == Orientation.LANDSCAPE)
				{
					ActiveBookingMeterView meterView = ViewFactory.getInstance().getView(ActiveBookingMeterView.class);
					if(meterView != null)
					{
						if (mCalculator.isAvailable() && !hide)
						{
							meterView.showNotification(mMeterNotifierView);
						}
						else
						{
							meterView.hideNotification(mMeterNotifierView);
						}
					}
				}
			}
		});
	}

	protected void arrived(final boolean bypassRules)
	{
		if (mBooking != null && Service() != null)
		{
			Service().API().arrived(mBooking.getID(), mAutoArriveTimestamp, mBooking.getCallLogs(getContext()), bypassRules,
				com.belroNex.DriverMC.R.string.loader_default_title, new WeakResponseRunnable<Booking, ActiveBookingView>(this)
			{
				@Override
				public void run(final APIResponse<Booking> response)
				{
					mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(mParent.get(), response)
					{
						@SuppressWarnings("unchecked")
						@Override
						public void run()
						{
							final APIResponse<Booking> arrivedResponse = (APIResponse<Booking>) mData;
							if (arrivedResponse != null && arrivedResponse.succeded())
							{
								ActiveBookingView.this.Service().getActiveRequest().setArrivedLocation(ActiveBookingView.this.Service().GPS().getLastLocation());

								if (arrivedResponse.getResponse() != null)
								{
									ActiveBookingView.this.mAutoArriveTimestamp = 0;
									mParent.get().mBooking.setStatus(arrivedResponse.getResponse().getStatus());
									mParent.get().mBooking.setArriveDate(arrivedResponse.getResponse().getArriveDate());

									if (ActiveBookingView.this.mCalculator != null
											&& ActiveBookingView.this.mCalculator.isMeter()
											&& ActiveBookingView.this.mCalculator.getCurrentMeterData() != null)
									{
										arrivedResponse.getResponse().setExternalTripId(ActiveBookingView.this.mCalculator.getCurrentMeterData().ExternalTripId);
									}

									belroNexDatabase.getInstance().createBooking(arrivedResponse.getResponse());

									if (mParent.get().mBooking != null
											&& mParent.get().mBooking.shouldStartEnabled()
											&& mParent.get().mCalculator != null)
									{
										mParent.get().mCalculator.Start(mParent.get().mBooking);
										mParent.get().mCalculator.stopPOBWaitTime();
									}

									if (arrivedResponse.getResponse().getSms() != null)
									{
										arrivedResponse.getResponse().getSms().send(ActiveBookingView.this.mService.get());
									}

									mParent.get().populateDetails();
									mParent.get().stopETASound();
									mParent.get().showMeterNotifier(false);

									if (mParent.get().mCalculator != null && mParent.get().mCalculator.isAvailable())
									{
										mParent.get().Service().showActiveBookingMeterView();
									}

									if (mParent.get().mCalculator != null
											&& mParent.get().mCalculator.isMeter()
											&& mParent.get().mCalculator.isMeterEnabled()
											&& belroNexMeterManager.getInstance().getState() == belroNexMeterState.HIRED)
									{
										ActiveBookingView.this.madecontact(bypassRules);
									}
									else if (MeterEventsQueue.getInstance() != null)
									{
										System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
										System.out.println("RELEASING ARRIVED");
										System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
										MeterEventsQueue.getInstance().release();
									}
								}
							}
							else
							{
								mParent.get().Service().showError(arrivedResponse);
							}

							ActiveBookingView.this.enableCompleteButton(true);
						}
					});
				}
			});
		}
	}

	private void processPayment(String Account1, double Account1Payment, double tip, double rate, String extras, int extrasType, int waittime, String Account2, String Account2CVV, String Expiry, String Address, String Postcode, long id, boolean manual, boolean fullSettle, int paymentType, ResponseRunnable<Payment> callback)
	{
		processPayment(null, Account1, Account1Payment, tip, rate, extras, extrasType, waittime, Account2, Account2CVV, Expiry, Address, Postcode, id, manual, fullSettle, false, paymentType, null, callback, CardView.class);
	}

	private <E extends belroNexBaseView> void processPayment(byte[] signature, String Account1, double Account1Payment, double tip, double rate, String extras, int extrasType, int waittime, String Account2, String Account2CVV, String Expiry, String Address, String Postcode, long id, boolean manual, boolean fullSettle, boolean autoComplete, int paymentType, String smsNumber, ResponseRunnable<Payment> callback, Class<E> from )
	{
		hideKeybord();
		final PaymentCall pending = new PaymentCall(signature, Account1, Account1Payment, tip, rate, extras, extrasType, waittime, Account2, Account2CVV, Expiry, Address, Postcode, id, manual, fullSettle, autoComplete, paymentType, smsNumber, callback, from);

		final Booking booking = mBooking;
		if (booking != null && booking.getConfig().getPaymentComment() && booking.isInvoicePayment())
		{
			final WeakDialogInterfaceOnClickListener onOkClickListener = new WeakDialogInterfaceOnClickListener<ActiveBookingView>(this, pending)
			{		
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					mView.get().Service().showGeneralCommentView(true, true, new CommentRunnable<ActiveBookingView>(mView.get(), mData)
					{
						@Override
						public void setComment(String comment)
						{
							final PaymentCall mData = (PaymentCall) this.mData;
							mParent.get().mComment = comment;
							mData.from = GeneralCommentView.class;
							mParent.get().processPaymentCall(mData);
						}
					});
				}
			};

			final WeakDialogInterfaceOnClickListener onCancelClickListener = new WeakDialogInterfaceOnClickListener<ActiveBookingView>(this, pending)
			{			
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					final PaymentCall mData = (PaymentCall) this.mData;

					mView.get().mComment = null;
					mView.get().processPaymentCall(mData);
				}
			};

			Service().runOnUiThread(new Runnable()
			{					
				@Override
				public void run()
				{
					new belroNexAlertDialog(Service()).setCancelable(false)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(com.belroNex.DriverMC.R.string.active_booking_showcomment_confirm_title)
						.setMessage(com.belroNex.DriverMC.R.string.active_booking_showcomment_confirm_message)
						.setPositiveButton(com.belroNex.DriverMC.R.string.active_booking_showcomment_confirm_ok, onOkClickListener)
						.setNegativeButton(com.belroNex.DriverMC.R.string.active_booking_showcomment_confirm_cancel, onCancelClickListener)
						.show();
				}
			});
		}
		else
		{
			mComment = null;
			processPaymentCall(pending);
		}
	}

	private <E extends belroNexBaseView> void processPaymentCall(final PaymentCall call)
	{
		// Run the payment only once pending transactions have been dealt with
		ensureTransactions(new WeakRunnable<ActiveBookingView>(this, call)
		{
			@Override
			public void run()
			{
				final PaymentCall mData = (PaymentCall) this.mData;
				ActiveBookingView.this.processPaymentCallInternal(mData);
			}		
		});
	}

	private <E extends belroNexBaseView> void processCashPayment(boolean manual)
	{
		hideKeybord();
		processPaymentCall(new PaymentCall(null, null, 0, 0, 0, null, 0, 0, null, null, null, null, null, 0, false, manual, false, 0, null, null, null));
	}

	public void processSMSPayment(final String smsNumber, ResponseRunnable<Payment> callback)
	{
		hideKeybord();
		processPayment(null, null, 0, 0, 0, null, 0, 0, null, null, null, null, null, 0, false, false, false, 0, smsNumber, callback, null);
	}

	private <E extends belroNexBaseView> void processPayment(byte[] signature, long id, boolean manual, Class<E> from)
	{
		processPayment(signature, null, 0, 0, 0, null, 0, 0, null, null, null, null, null, id, false, manual, false, 0, null, null, from);
	}

	private <E extends belroNexBaseView> void processPayment(byte[] signature, boolean manual, Class<E> from)
	{
		processPayment(signature, 0, manual, from);
	}

	private <E extends belroNexBaseView> void processPaymentCallInternal(final PaymentCall data) {

		byte[] signature = data.signature;
		Booking booking = mBooking;

		if (booking == null || Service() == null) {
			if (Service() != null)
				Service().ensureActiveNotVisible(data.from, data != null && data.Booking != null? data.Booking.getID() : 0);
			return;
		}

		final boolean is_meter = ( (booking.getMeterEnabled() &&  mCalculator != null) ? true : false);

		// PPL
		int passengers = 0;
		boolean capture_input = !(booking.getCurrentPaymentType().compareToIgnoreCase(PaymentType.CARD.getValue()) == 0 && ((ClientConfig.getInstance()).hasAnyCard()));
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
					data.SegmentEnded = true;
					processPaymentCall(data);
					return;
				}
			});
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
		if(tip == 0){
			if(mPaymentCaptureData.hasTip())
				tip = mMath.toInt(mPaymentCaptureData.getTip());
		}

		// SURCHARGE
		int surcharge = 0;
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
		if (is_meter)
			mileages = mCalculator.getMeterSource();
		else
			mileages = mPaymentCaptureData.hasMileage() ? 2 : 0;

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
		FareSource fare_source = FareSource.Driver;

		if (mCalculator.isMeter())
			fare_source = FareSource.HardMeter;
		else if (is_meter)
			fare_source = FareSource.SoftMeter;

		if (mCalculator.isMeter() || booking.getMeterBackgroundEnabled()) {
			MeterData d = mCalculator.getData();
			if (d != null) {
				meterData = d.toJSON();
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
			if (data.signature == null && s != null)
				data.signature = s;
		}

		// EMAIL
		String email = (data.email == null || data.email.length() <= 0 ? mPaymentCaptureData.getEmail(): data.email);

		// EXTRAS COMMENT
		String extras_comment = (is_meter ? mCalculator.getExtrasComment() : null);

		// BOOKING
		data.Booking = booking;



		// ACCOUNT FIELDS
		String account_fields = "";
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
		data.Booking.setExtras(ExtraCharge.getBookingExtras(is_meter? mCalculator.getExtrasList(): mExtraCharges));
		data.Booking.setDistance(mileagem);

		//PROCESS

		if(!mIsCompleting.compareAndSet(false, true) || Service().isBookingCompeleted(mBooking))
			return;

		int rating = data.DriverRating;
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

		mPriceInitialized.set(false);
		calculatePaymentDetail(new WeakObjectRunnable<ActiveBookingView, PaymentDetail>(this) {
			public void run(final PaymentDetail paymentDetail) {

				final Transaction authTransaction = getAuthorizedTransaction();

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
		if(mBooking == null || Service() == null || Service().API() == null){
			if(runnable != null){ 
				runnable.run();
			}
			return;
		}
		final Transaction extra = new Transaction();
		extra.setAmount(amount);
		if(mBooking.getCurrentPaymentType().compareToIgnoreCase(PaymentType.INVOICE.getValue()) == 0 && mBooking.getAccount() != null)
			extra.setAccountId(mBooking.getAccount().getID());
		extra.setRef(java.util.UUID.randomUUID().toString().replace("-", ""));

		// REGISTER THE EXTRA TRANSACTION
					Service().API().saveTransaction(mBooking.getPermId(), extra, 0, new WeakResponseRunnable<Transaction,ActiveBookingView>(ActiveBookingView.this) {
						@Override
						public void run(APIResponse<Transaction> response) {
							if(response == null || !response.succeded()){
								//ERROR
								mParent.get().ensurePaymentTypeSelectorEnabled();
								mParent.get().Service().showError(response);
								return;
							}

							mTotalPaid += response.getResponse().getAmout();
							if(runnable != null)
								runnable.run();

						}
					});
	}

	protected <E extends belroNexBaseView> void processPaymentCallResponse(APIResponse<Payment> response, final PaymentCall data) {
		mPaymentWait.release();
		enableFinishButtons(true);
		if(response == null || !response.succeded()){
			mIsCompleting.set(false);
			paymentProcessEnd(data);
			return;
		}

		mIsCompleted.set(true);

		// PIM MANAGER
		if (PIMManager.getInstance() != null)
			PIMManager.getInstance().onChangeState(belroNexMeterState.VACANT);

		// UPDATE BOOKING PAYMENT
		if (response.getResponse() != null && response.getResponse().getTotal() > 0 && data.Booking != null)
			data.Booking.setPayment(response.getResponse(), data.Booking.getCurrentPaymentType(), data.Booking.getReferrerId());

		// whether keep booking or not.
		if (data.Booking != null) {
			if(isCompleted(response)){
				data.Booking.setCloseDate(response.getResponse().getPaymentDate());
				data.Booking.setStatus(BookingStatus.COMPLETED.name().toUpperCase());
				if(mCalculator != null && mCalculator.isMeter() && mCalculator.getCurrentMeterData() != null){
					data.Booking.setExternalTripId(mCalculator.getCurrentMeterData().ExternalTripId);
				}
				belroNexDatabase.getInstance().createBooking(data.Booking);
			}
			else if(data.Phone != null){
				//KEEP BOOKING OPEN
				mIsCompleting.set(false);
				if(data.responseCallback != null)
					data.responseCallback.run(response);
				return;
			}
		}

		mIsCompleting.set(false);
		print(data.Print, data.Booking, new WeakRunnable<ActiveBookingView>(ActiveBookingView.this, data) {
			@Override
			public void run() {
				ActiveBookingView view = mParent.get();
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
			if (data.Booking != null && data.signature != null && data.Booking.getPayment() != null)
				Service().API().signature(data.Booking.getPayment().getID(), 0, data.signature, 0, null);

			// STOP CALCULATOR AND CLEAR ROUTES
			if (data.Booking != null && data.Booking.shouldStartEnabled() && mCalculator != null)
			{
				mCalculator.Stop();
				belroNexDatabase.getInstance().clearRoutes(data.Booking.getID());
			}

			if(ClientConfig.getInstance().getForcePaymentSelector() && belroNexMeterManager.getInstance() != null && belroNexMeterManager.getInstance().getState() == belroNexMeterState.HIRED && !belroNexMeterManager.getInstance().isRequestLastFare()){
				Service().streetJob(false, null, false);
			}
		}

		if(data.responseCallback != null){
			data.responseCallback.run(response);
		}
		else if(response == null || !response.succeded()){
			// PAYMENT ERROR 701 - PROMPT USER
			if (response != null && response.getActionErrorCode() == Constants.ERROR_CODE_CREDIT_CARD_PAYMENT_FAILED) {
				new belroNexAlertDialog(Service())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.active_booking_payment_error_title)
				.setMessage(R.string.active_booking_payment_error_message)
				.setPositiveButton(R.string.active_booking_payment_error_ok, new WeakDialogInterfaceOnClickListener<ActiveBookingView>(ActiveBookingView.this, data){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// DELETE PAYMENT
						this.mView.get().deletePayment();
						if(this.mData != null)
							((PaymentCall)this.mData).clear();
					}
				})
				.setNegativeButton(R.string.active_booking_payment_error_retry, new WeakDialogInterfaceOnClickListener<ActiveBookingView>(ActiveBookingView.this, data){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// RETRY
						PaymentCall data = (PaymentCall)this.mData;
						this.mView.get().processPaymentCall(data);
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
			Service().ensureActiveNotVisible(data.from, data != null && data.Booking != null? data.Booking.getID() : 0);
			data.clear();
		}
	}

	protected void switchPayment() {
		if(mBooking == null)
			return;
		if (mBooking.isInvoicePayment() && !ClientConfig.getInstance().hasCard() || mBooking.getCurrentPaymentType().compareToIgnoreCase(PaymentType.CARD.getValue()) == 0) {
			if(mustCapture(PaymentType.CASH.getValue()))
				switchCash(PaymentType.CASH.getValue(), false);
			else
				complete(false);
		} else if (mBooking.getCurrentPaymentType().compareToIgnoreCase(PaymentType.CASH.getValue()) == 0) {
			createPayment(PaymentType.CARD.getValue(), null,false);
		} else {
			new belroNexAlertDialog(Service())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.active_booking_switch_payment_confirm_title)
			.setMessage(R.string.active_booking_switch_payment_confirm_message)
			.setPositiveButton(R.string.active_booking_switch_payment_confirm_ok, new WeakDialogInterfaceOnClickListener<ActiveBookingView>(ActiveBookingView.this){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					this.mView.get().switchCash(PaymentType.CARD.getValue(), false);
				}
			})
			.setNegativeButton(R.string.active_booking_switch_payment_confirm_cancel, new WeakDialogInterfaceOnClickListener<ActiveBookingView>(ActiveBookingView.this){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					this.mView.get().switchCash(PaymentType.CASH.getValue(), false);
				}
			})
			.show();
		}
	}

	private void deletePayment()
	{
		if(mBooking != null && mBooking.getPayment() != null)
		{
			Service().API().deletePayment(mBooking.getPayment().getID(), R.string.loader_default_title, new WeakResponseRunnable<Payment, ActiveBookingView>(this)
			{
				@Override
				public void run(APIResponse<Payment> response)
				{
					mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(mParent.get(), response)
					{
						@Override
						public void run()
						{
							APIResponse mData = (APIResponse)this.mData;
							if(mData != null && mData.succeded())
							{
								mParent.get().Service().API().getBookingDetails(ActiveBookingView.this.mBooking.getID(), 0, new WeakResponseRunnable<Booking, ActiveBookingView>(mParent.get())
								{
									@Override
									public void run(APIResponse<Booking> response)
									{
										mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(mParent.get(), response)
										{
											@Override
											public void run()
											{
												APIResponse mData = (APIResponse)this.mData;
												if(mData != null && mData.succeded() && mData.getResponse() != null)
												{
													Booking response = (Booking)mData.getResponse();
													response.setReloaded(true);
													mParent.get().mCurrentView = DETAILS_VIEW;
													mParent.get().setBooking(response);
												}
												else
												{
													mParent.get().Service().showError(mData);
												}
											}
										});
									}
								});
							}
							else
							{
								mParent.get().Service().showError(mData);
							}
						}
					});
				}
			});
		}
	}

	private void showView(final short view)
	{
		mService.get().runOnUiThread(new WeakRunnable<ActiveBookingView>(this)
		{
			@Override
			public void run()
			{
				ActiveBookingView.this.showViewInternal(view);
			}
		});
	}

	private void showViewInternal(final short view)
	{
		if(mPaymantSelector.get())
		{
			mPaymantSelector.set(false);
			Service().showPreviousView(ActiveBookingView.class, ActiveBookingPaymentTypeView.class);
		}

		hideKeybord();
		mCurrentView = view;

		mDetailsContainer.setVisibility(View.GONE);
		mInstructionsContainer.setVisibility(View.GONE);
		mPaymentContainer.setVisibility(View.GONE);
		mTotalContainer.setVisibility(View.GONE);

		switch((int)view)
		{
			case INSTRUCTIONS_VIEW:
			{
				populateInstructions();
				mInstructionsContainer.setVisibility(View.VISIBLE);
				break;
			}

			case PAYMENT_VIEW:
			{
				populatePayment();
				mPaymentContainer.setVisibility(View.VISIBLE);
				mFareEditText.requestFocus();
				if(Service() != null && Service().isMeterActiveView())
				{
					Service().setDisableShowMeterTimer(true);
					Service().showPreviousView(ActiveBookingMeterView.class);
				}
				break;
			}

			case TOTAL_VIEW:
			{
				enableFinishButtons(true);
				populateTotals();
				mTotalContainer.setVisibility(View.VISIBLE);
				break;
			}

			default:
			{
				populateDetails();
				mDetailsContainer.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	public void clearErrors()
	{
		mFareEditText.setError(null);
		mExtrasEditText.setError(null);
		mTollEditText.setError(null);
		mTipEditText.setError(null);
		mPPLEditText.setError(null);
		mWaitingEditText.setError(null);
		mVoucherText.setError(null);
		mAccountText.setError(null);
		mAccountPINText.setError(null);
		mVoucherCheckbox.setError(null);
		mMileageEditText.setError(null);
		mEmailText.setError(null);
	}

	@Override
	public void stop()
	{
		hideKeybord();
		clearErrors();
		stopInfoAlert();
		stopPOBAlert();
		stopETAAlert();
	}

	private void hideKeybord()
	{
		Service().hideKeybord(mFareEditText);
		Service().hideKeybord(mExtrasEditText);
		Service().hideKeybord(mTollEditText);
		Service().hideKeybord(mTipEditText);
		Service().hideKeybord(mPPLEditText);
		Service().hideKeybord(mWaitingEditText);
		Service().hideKeybord(mAccountText);
		Service().hideKeybord(mAccountPINText);
		Service().hideKeybord(mVoucherText);
		Service().hideKeybord(mMileageEditText);
		Service().hideKeybord(mEmailText);

		if(mFieldsAddaper != null)
		{
			for(EditText et : mFieldsAddaper.getEditBoxes())
			{
				Service().hideKeybord(et);
			}
		}
	}

	private void populatePayment()
	{
		PaymentDetail detail;
		boolean isEnabled;

		enablePaymentButtons(true);

		detail = null;
		isEnabled = false;


		if(getMeterEnabled())
		{
			if(this.mCalculator != null)
			{
				this.mCalculator.setCapture(mustCapture(this.mBooking.getCurrentPaymentType()));

				this.showMeterNotifier(true);

				this.Service().showBookingFormDetails();
			}
		}

		this.getConfig();
		isEnabled = (this.mBooking != null && this.mBooking.getPayment() != null && this.mBooking.getPayment().getDriverCollects() > 0);

		if(isEnabled)
		{
			mCollectText.setText(String.format(mService.get().getString(R.string.active_booking_driver_collects), ClientConfig.getInstance().getCurrencySymbol(),
					this.mBooking.getPayment().getDriverCollects()));
		}

		String pt = this.mBooking.getCurrentPaymentType();
		if(!pt.equalsIgnoreCase(PaymentType.CARD.getValue()))
		{
			pt.equalsIgnoreCase(PaymentType.SMSLINK.getValue());
		}

		if((!pt.equalsIgnoreCase(PaymentType.CARD.getValue()) || !ClientConfig.getInstance().hasAnyCard()) && pt.equalsIgnoreCase(PaymentType.SMSLINK.getValue()))
		{
			this.allowSmsLink();
		}

		isEnabled = this.mPaymentCaptureData.isCaptureFare(this.mBooking.getSegment());
		if(isEnabled || this.mBooking == null || this.mBooking.getPayment() == null || this.mBooking.getPayment().getPrice() <= 0)
		{
			if(this.mPaymentCaptureData.hasFare(this.mBooking.getSegment()))
			{
				this.mFareEditText.setPrice(this.mPaymentCaptureData.getCurrentFare(this.mBooking.getSegment()));
			}
			else
			{
				this.mFareEditText.setText("");
			}
		}
		else
		{
			this.mFareEditText.setText(String.format("%1$.2f", (this.mBooking.getConfig().getDisplayType() == DisplayType.Cost ? this.mBooking.getPayment()
					.getCost() : this.mBooking.getPayment().getPrice())));
		}

		this.mFareEditText.setEnabled(isEnabled);
		this.mFareEditText.setFocusable(isEnabled);
		this.mFareEditText.setFocusableInTouchMode(isEnabled);

		isEnabled = this.mPaymentCaptureData.isCaptureVoucher(this.mBooking.getSegment());

		mVoucherTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);

		if(this.mPaymentCaptureData.hasVoucher(this.mBooking.getSegment()))
		{
			this.mVoucherText.setText(this.mPaymentCaptureData.getCurrentVoucher(this.mBooking.getSegment()));
		}
		else
		{
			this.mVoucherText.setText("");
		}

		this.mVoucherText.setEnabled(isEnabled);
		this.mVoucherText.setFocusable(isEnabled);
		this.mVoucherText.setFocusableInTouchMode(isEnabled);

		isEnabled = this.mPaymentCaptureData.isCaptureVoucherReceived(this.mBooking.getSegment());
		mVoucherCheckboxBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		mVoucherCheckbox.setEnabled(isEnabled);
		mVoucherCheckbox.setChecked(false);
		if(this.mPaymentCaptureData.hasVoucherReceived(this.mBooking.getSegment()))
		{
			mVoucherCheckbox.setChecked(this.mPaymentCaptureData.getCurrentVoucherReceived(this.mBooking.getSegment()));
		}
		else
		{
			mVoucherCheckbox.setChecked(false);
		}

		isEnabled = this.mPaymentCaptureData.isCaptureAccount(this.mBooking.getSegment());
		mAccountTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		if(this.mPaymentCaptureData.hasAccount(this.mBooking.getSegment()))
		{
			this.mAccountText.setText(this.mPaymentCaptureData.getCurrentAccount(this.mBooking.getSegment()));
		}
		else
		{
			this.mAccountText.setText("");
		}
		this.mAccountText.setEnabled(isEnabled);
		this.mAccountText.setFocusable(isEnabled);
		this.mAccountText.setFocusableInTouchMode(isEnabled);

		isEnabled = mustCapturePIN();
		mAccountPINTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		this.mAccountPINText.setEnabled(isEnabled);
		this.mAccountPINText.setFocusable(isEnabled);
		this.mAccountPINText.setFocusableInTouchMode(isEnabled);

		isEnabled = this.mPaymentCaptureData.isCaptureToll(this.mBooking.getSegment());
		mTollEditTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		if(this.mPaymentCaptureData.hasToll(this.mBooking.getSegment()))
		{
			this.mTollEditText.setPrice(this.mPaymentCaptureData.getCurrentToll(this.mBooking.getSegment()));
		}
		else
		{
			this.mTollEditText.setText("");
		}
		this.mTollEditText.setEnabled(isEnabled);
		this.mTollEditText.setFocusable(isEnabled);
		this.mTollEditText.setFocusableInTouchMode(isEnabled);

		isEnabled = this.mPaymentCaptureData.isCaptureTip(this.mBooking.getSegment());
		mTipEditTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);

		if(this.mPaymentCaptureData.hasTip(this.mBooking.getSegment()))
		{
			this.mTipEditText.setPrice(this.mPaymentCaptureData.getCurrentTip(this.mBooking.getSegment()));
		}
		else if((this.mBooking.getPayment() != null && this.mBooking.getPayment().getTipType() == TipType.PERCENTAGE && this.mBooking.getPayment().getTip() > 0))
		{
			detail = calculatePaymentDetailInternal();
			this.mPaymentCaptureData.setDefaultTip(this.mBooking.getSegment(), detail.getTip() / 100.0);
			this.mTipEditText.setPrice(detail.getTip() / 100.0);
		}

		this.mTipEditText.setEnabled(isEnabled);
		this.mTipEditText.setFocusable(isEnabled);
		this.mTipEditText.setFocusableInTouchMode(isEnabled);

		isEnabled = this.mPaymentCaptureData.isCaptureWaiting(this.mBooking.getSegment());
		mWaitingEditTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		if(this.mPaymentCaptureData.hasWaiting(this.mBooking.getSegment()))
		{
			this.mWaitingEditText.setText(this.mPaymentCaptureData.getCurrentWaiting(this.mBooking.getSegment()).toString());
		}
		else
		{
			this.mWaitingEditText.setText("");
		}
		this.mWaitingEditText.setEnabled(isEnabled);
		this.mWaitingEditText.setFocusable(isEnabled);
		this.mWaitingEditText.setFocusableInTouchMode(isEnabled);


		isEnabled = this.mPaymentCaptureData.isCapturePassengers(this.mBooking.getSegment());
		mPPLEditTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		if(this.mPaymentCaptureData.hasPassengers(this.mBooking.getSegment()))
		{
			this.mPPLEditText.setText(this.mPaymentCaptureData.getCurrentPassengers(this.mBooking.getSegment()).toString());
		}
		else
		{
			this.mPPLEditText.setText("");
		}

		this.mPPLEditText.setEnabled(isEnabled);
		this.mPPLEditText.setFocusable(isEnabled);
		this.mPPLEditText.setFocusableInTouchMode(isEnabled);

		isEnabled = this.mPaymentCaptureData.isCaptureExtras(this.mBooking.getSegment());

		mExtrasEditorTextBox.setVisibility(isEnabled && this.mBooking.getConfig().getExtras() != null && this.mBooking.getConfig().getExtras().length > 0 ? View.VISIBLE : View.GONE);
		// Configured extras are captured through the extras editor instead of the plain field
		if(isEnabled && this.mBooking.getConfig().getExtras() != null && this.mBooking.getConfig().getExtras().length > 0)
		{
			isEnabled = false;
		}
		mExtrasEditTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);

		if(this.mPaymentCaptureData.hasExtras(this.mBooking.getSegment()))
		{
			this.mExtrasEditText.setPrice(this.mPaymentCaptureData.getCurrentExtras(this.mBooking.getSegment()));
		}
		else
		{
			this.mExtrasEditText.setText("");
		}

		this.mExtrasEditText.setEnabled(isEnabled);
		this.mExtrasEditText.setFocusable(isEnabled);
		this.mExtrasEditText.setFocusableInTouchMode(isEnabled);

		isEnabled = this.mPaymentCaptureData.isCaptureMileage(this.mBooking.getSegment());		
		mMileageBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		if(this.mPaymentCaptureData.hasMileage(this.mBooking.getSegment()))
		{
			this.mMileageEditText.setPrice(this.mPaymentCaptureData.getCurrentMileage(this.mBooking.getSegment()));
		}
		this.mMileageEditText.setEnabled(isEnabled);
		this.mMileageEditText.setFocusable(isEnabled);
		this.mMileageEditText.setFocusableInTouchMode(isEnabled);

		isEnabled = this.mPaymentCaptureData.isCaptureEmail(this.mBooking.getSegment());
		mEmailEditTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		if(this.mPaymentCaptureData.hasEmail(this.mBooking.getSegment()))
		{
			this.mEmailText.setText(this.mPaymentCaptureData.getCurrentEmail(this.mBooking.getSegment()));
		}
		else
		{
			this.mEmailText.setText("");
		}
		this.mEmailText.setEnabled(isEnabled);
		this.mEmailText.setFocusable(isEnabled);
		this.mEmailText.setFocusableInTouchMode(isEnabled);

		this.stopInfoAlert();
		this.stopETAAlert();

		this.enableCompleteButton(true);

		isEnabled = (this.mPaymentCaptureData.isCardPaymentCapture(this.mBooking.getSegment()) ? ClientConfig.getInstance().getCard().getBooking() : this.mBooking.getConfig()).getSwitchAvailable();

		if(!ClientConfig.getInstance().getForcePaymentSelector() && isEnabled)
		{
			this.mSwitchPaymentButton.setVisibility(View.VISIBLE);
			this.mSwitchPaymentButton.setEnabled(true);

			int resID = R.string.active_booking_payment_switch;
			if((this.mBooking.isInvoicePayment() && !ClientConfig.getInstance().hasCard())
					|| this.mBooking.getCurrentPaymentType().compareToIgnoreCase(PaymentType.CARD.getValue()) == 0)
			{
				resID = R.string.active_booking_payment_switch_cash;
			}
			else if(this.mBooking.getCurrentPaymentType().compareToIgnoreCase(PaymentType.CASH.getValue()) == 0)
			{
				resID = R.string.active_booking_payment_switch_card;
			}
			this.mSwitchPaymentButton.setText(resID);
		}
		else
		{
			this.mSwitchPaymentButton.setVisibility(View.GONE);
			this.mSwitchPaymentButton.setEnabled(false);
		}

		this.mFieldsAddaper.clear();
		if(this.mPaymentCaptureData.isCaptureAccountFields(this.mBooking.getSegment()))
		{
			this.mFieldsListView.setVisibility(View.VISIBLE);

			AccountField[] fields = getAccount().getFields();

			for(AccountField f : fields)
			{
				mFieldsAddaper.add(f);
			}
		}
		else
		{
			this.mFieldsListView.setVisibility(View.GONE);
		}

		mFieldsAddaper.notifyDataSetChanged();
	}

	private BookingConfig getConfig()
	{
		BookingConfig config;

		if(this.mSwitchAccountBookingData != null)
		{
			config = this.mSwitchAccountBookingData.getConfig();
		}
		else
		{
			config = this.mBooking.getConfig();
		}

		return config;
	}

	private Account getAccount()
	{
		if(this.mSwitchAccountBookingData != null)
		{
			return mSwitchAccountBookingData.getAccount();
		}
		else
		{
			return mBooking.getAccount();
		}
	}

	private boolean getMeterEnabled()
	{
		if(this.mSwitchAccountBookingData != null)
		{
			BookingConfig config = this.mSwitchAccountBookingData.getConfig();
			return (config.getMeterEnabled() == MeterEnabled.Enabled) && (mBooking.getPayment() != null) && (mBooking.getPayment().getTariff() != null)
					&& !mBooking.getPaymentPrepaid();
		}
		else
		{
			return mBooking.getMeterEnabled();
		}
	}

	private void addInstructionRowFlat(TableLayout table, int label, CharSequence value)
	{
		this.addInstructionRowFlat(table, this.getContext().getString(label), value);
	}

	private void addInstructionRowFlat(TableLayout table, CharSequence label, CharSequence value)
	{
		View row = mInflater.inflate(R.layout.active_booking_instruction_row_flat, null);

		TextView textView = (TextView)row.findViewById(R.id.active_booking_instruction_row_flat_label);

		if(textView != null)
		{
			textView.setText(label);
		}

		textView = (TextView)row.findViewById(R.id.active_booking_instruction_row_flat_value);

		if(textView != null)
		{
			textView.setText(value);
		}

		if(LinkMovementMethod.getInstance() != null)
			textView.setMovementMethod(LinkMovementMethod.getInstance());

		table.addView(row);

		setFontRecursive(row, belroNexDriverPreference.getInstance(Service()).getFont());
	}

	private void addInstructionRow(TableLayout table, int label, CharSequence value)
	{
		this.addInstructionRow(table, this.getContext().getString(label), value);
	}

	private void addInstructionRow(TableLayout table, CharSequence label, CharSequence value)
	{
		View row = mInflater.inflate(R.layout.active_booking_instruction_row, null);

		TextView textView = (TextView)row.findViewById(R.id.active_booking_instruction_row_label);

		if(textView != null)
		{
			textView.setText(label);
		}

		textView = (TextView)row.findViewById(R.id.active_booking_instruction_row_value);

		if(textView != null)
		{
			textView.setText(value);
		}

		table.addView(row);

		setFontRecursive(row, belroNexDriverPreference.getInstance(Service()).getFont());
	}

	private void populateInstructions()
	{
		// stop the booking info flash, if enabled
		stopInfoAlert();

		// Clear all rows
		mInstructionsValues.removeAllViews();

		// Add rows
		if (mBooking != null && mBooking.getData() != null
				&& mBooking.getData().getDriverInstructions() != null)
			addInstructionRowFlat(mInstructionsValues, R.string.active_booking_instructions_driver_instruction,
					Html.fromHtml(mBooking.getData().getDriverInstructions()));

		if (mBooking != null && mBooking.getData() != null
				&& mBooking.getData().getAddressInstructions() != null)
			addInstructionRowFlat(mInstructionsValues, R.string.active_booking_instructions_address_instruction,
					Html.fromHtml(mBooking.getData().getAddressInstructions()));

		if (mBooking != null)
			addInstructionRow(mInstructionsValues, R.string.active_booking_instructions_number, mBooking.getNumber());

		if (mBooking != null && mBooking.getData() != null
				&& mBooking.getData().getVia1() != null)
			addInstructionRow(mInstructionsValues, R.string.active_booking_instructions_via1, mBooking.getData().getVia1());

		if (mBooking != null && mBooking.getData() != null
				&& mBooking.getData().getVia2() != null)
			addInstructionRow(mInstructionsValues, R.string.active_booking_instructions_via2, mBooking.getData().getVia2());

		if (mBooking != null && mBooking.getData() != null
				&& mBooking.getData().getVia3() != null)
			addInstructionRow(mInstructionsValues, R.string.active_booking_instructions_via3, mBooking.getData().getVia3());

		if (mBooking != null && mBooking.getPaymentNotice() != null
				&& mBooking.getPaymentNotice().length() > 0)
			addInstructionRowFlat(mInstructionsValues, R.string.active_booking_instructions_payment_notice, mBooking.getPaymentNotice());
	}

	private void addTotalRow(TableLayout table, CharSequence label, CharSequence value)
	{
		// Inflate the layout
		View row = mInflater.inflate(R.layout.active_booking_totals_row, null);

		// Populate the label
		TextView labelView = (TextView) row.findViewById(R.id.active_booking_totals_row_label);
		if (labelView != null)
			labelView.setText(label);

		// Populate the value
		TextView valueView = (TextView) row.findViewById(R.id.active_booking_totals_row_value);
		if (valueView != null)
			valueView.setText(value);

		// Add it
		table.addView(row);

		// Set the font
		setFontRecursive(
				row,
				belroNexDriverPreference.getInstance(Service()).getFont());
	}

	private void addTotalTotal(TableLayout table, CharSequence value)
	{
		// Inflate the layout
		View row = mInflater.inflate(R.layout.active_booking_totals_total, null);

		// Populate the value
		TextView valueView = (TextView) row.findViewById(R.id.active_booking_totals_total_value);
		if (valueView != null)
			valueView.setText(value);

		// Add it
		table.addView(row);

		// Set the font
		setFontRecursive(
				row,
				belroNexDriverPreference.getInstance(Service()).getFont());
	}

	private void populateTotals()
	{
		// Make sure that we have a booking
		if (mBooking == null)
			return;

		if (mBooking.getMeterEnabled() && mCalculator != null)
		{
			showMeterNotifier(true);

			Service().setDisableShowMeterTimer(true);

			Service().showBookingFormDetails();

			mDetailsContainer.setVisibility(View.GONE);

			mCurrentView = TOTAL_VIEW;
		}

		// Clear all rows
		mTotalValues.removeAllViews();

		// Add rows
		if (mPaymentTotals != null)
		{
			for (PaymentData entry : mPaymentTotals.getData())
			{
				if (entry.getLabel() != null && entry.getValue() != null)
					addTotalRow(
							mTotalValues,
							Html.fromHtml(entry.getLabel()),
							Html.fromHtml(entry.getValue()));
			}

			// Add an extra row for the totals
			if (mBooking != null && mBooking.getConfig() != null
					&& mBooking.getConfig().getDisplayType() != DisplayType.Mileage
					&& mBooking.getConfig().getDisplayType() != DisplayType.MileageAndPriceOnComplete)
				addTotalTotal(
						mTotalValues,
						String.format(
								getContext().getString(R.string.currency_format),
								ClientConfig.getInstance().getCurrency(),
								(mBooking.getConfig().getDisplayType() == DisplayType.Cost) ? mPaymentTotals.getCostTotal() : mPaymentTotals.getPriceTotal()));
		}

		// Show a button to process payment based on payment type
		mTotalCreditcardButton.setVisibility(View.GONE);
		mTotalSignatureButton.setVisibility(View.GONE);
		if (mBooking.isInvoicePayment())
		{
			if (mBooking.getConfig().getRequireSignature() == RequireSignature.No && mBooking.getConfig().getRequireDriverSignature() == RequireDriverSignature.No)
				mTotalSignatureButton.setText(R.string.active_booking_total_signature_proceed);
			else
				mTotalSignatureButton.setText(R.string.active_booking_total_signature);
			mTotalSignatureButton.setVisibility(View.VISIBLE);
		}
		else
		{
			mTotalCreditcardButton.setVisibility(View.VISIBLE);
		}
	}

	private void addDetailsRowDouble(TableLayout table, int label1, CharSequence value1, int label2, CharSequence value2)
	{
		addDetailsRowDouble(
				table,
				(value1 != null) ? getContext().getString(label1) : "",
				value1,
				(value2 != null) ? getContext().getString(label2) : "",
				value2);
	}

	private void addDetailsRowDouble(TableLayout table, CharSequence label1, CharSequence value1, CharSequence label2, CharSequence value2)
	{
		// Inflate the layout
		View row = mInflater.inflate(R.layout.active_booking_details_row_double, null);

		// Populate the label1
		TextView label1View = (TextView) row.findViewById(R.id.active_booking_details_row_double_label1);
		if (label1 != null && label1View != null)
			label1View.setText(label1);
		else
			label1View.setVisibility(View.GONE);

		// Populate the value1
		TextView value1View = (TextView) row.findViewById(R.id.active_booking_details_row_double_value1);
		if (value1 != null && value1View != null)
			value1View.setText(value1);
		else
			value1View.setVisibility(View.GONE);

		// Populate the label2
		TextView label2View = (TextView) row.findViewById(R.id.active_booking_details_row_double_label2);
		if (label2 != null && label2View != null)
			label2View.setText(label2);
		else
			label2View.setVisibility(View.GONE);

		// Populate the value2
		TextView value2View = (TextView) row.findViewById(R.id.active_booking_details_row_double_value2);
		if (value2 != null && value2View != null)
			value2View.setText(value2);
		else
			value2View.setVisibility(View.GONE);

		// Add it
		table.addView(row);

		// Set the font
		setFontRecursive(
				row,
				belroNexDriverPreference.getInstance(Service()).getFont());
	}

	private void addDetailsRow(TableLayout table, int label, CharSequence value)
	{
		addDetailsRow(table, getContext().getString(label), value);
	}

	private void addDetailsRow(TableLayout table, CharSequence label, CharSequence value)
	{
		// Inflate the layout
		View row = mInflater.inflate(R.layout.active_booking_details_row, null);

		// Populate the label
		TextView labelView = (TextView) row.findViewById(R.id.active_booking_details_row_label);
		if (labelView != null)
			labelView.setText(label);

		// Populate the value
		TextView valueView = (TextView) row.findViewById(R.id.active_booking_details_row_value);
		if (valueView != null)
		{
			valueView.setText(value);
			if (value instanceof SpannableString)
				valueView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// Add it
		table.addView(row);

		// Set the font
		setFontRecursive(
				row,
				belroNexDriverPreference.getInstance(Service()).getFont());
	}

	private void clearDetails()
	{
		// Clear all rows
		mDetailsValues.removeAllViews();

		// Reset the button(s)
		mMadeContactJobCompleteButton.setText(Service().getString(R.string.active_booking_details_madecontact_button));
		mMadeContactJobCompleteButton.setBackgroundResource(getThemeResourceId(R.attr.button_common_top_background));
		mMadeContactJobCompleteButton.setTextColor(Service().getResources().getColorStateList(getThemeResourceId(R.attr.button_common_text)));
		mMadeContactJobCompleteButton.invalidate();
		showMiddleButton(ClientConfig.getInstance().getETAEnabled() ? mEtaButton : null);
	}

	public void setCompleteButtonText()
	{
		Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this) {
			@Override
			public void run() {
				mParent.get().setCompleteButtonTextInternal();
			}
		});
	}

	private void setCompleteButtonTextInternal() {
		if (mBooking != null)
		{
			if (!BookingStatus.ENROUTE.name().equalsIgnoreCase(mBooking.getStatus())
					&& !BookingStatus.ARRIVED.name().equalsIgnoreCase(mBooking.getStatus()))
			{
				// Set to the complete or the meter stop button
				mMadeContactJobCompleteButton.setText(Service().getString(isPayment() ? R.string.active_booking_details_job_complete_button : R.string.active_booking_meter_stop_button
						));
				mMadeContactJobCompleteButton.setBackgroundResource(getThemeResourceId(R.attr.button_common_green_background));
				mMadeContactJobCompleteButton.setTextColor(Service().getResources().getColorStateList(getThemeResourceId(R.attr.button_common_green_text)));
				mMadeContactJobCompleteButton.invalidate();
			}
		}

	}

	public boolean isPayment(){
		return (mBooking.getMeterEnabled() && mCalculator != null && mCalculator.getPayment())
		|| (!mBooking.getMeterEnabled() && mPayment);
	}

	private void populateDetails()
	{
		// Update the "Complete" button
		enableCompleteButton(getMadeContactEnabled());

		// Make sure that we have a booking
		if (mBooking == null)
			return;

		// Set the status
		if (BookingStatus.ENROUTE.name().equalsIgnoreCase(mBooking.getStatus()))
		{
			mMadeContactJobCompleteButton.setText(Service().getString(R.string.active_booking_details_arrived_button));
			mMadeContactJobCompleteButton.setBackgroundResource(getThemeResourceId(R.attr.button_common_top_background));
			mMadeContactJobCompleteButton.setTextColor(Service().getResources().getColorStateList(getThemeResourceId(R.attr.button_common_text)));
			mMadeContactJobCompleteButton.invalidate();
			showMiddleButton(ClientConfig.getInstance().getETAEnabled() ? mEtaButton : null);
		}
		else if (BookingStatus.ARRIVED.name().equalsIgnoreCase(mBooking.getStatus()))
		{
			mMadeContactJobCompleteButton.setText(Service().getString(
					mBooking.getDropOff() ? R.string.active_booking_details_dropoff_button : R.string.active_booking_details_madecontact_button));
			mMadeContactJobCompleteButton.setBackgroundResource(getThemeResourceId(R.attr.active_booking_pob_transition1));
			mMadeContactJobCompleteButton.setTextColor(Service().getResources().getColorStateList(getThemeResourceId(R.attr.active_booking_text)));
			mMadeContactJobCompleteButton.invalidate();
			// if arrived stop calculating ETA.
			stopETA();
			stopETAAlert();
			showMiddleButton(null);
		}
		else
		{
			// Set to the meter stop or the complete button
			mMadeContactJobCompleteButton.setText(Service().getString(
					(mBooking.getMeterEnabled() && mCalculator != null && !mCalculator.getPayment()) || (!mBooking.getMeterEnabled() && !mPayment) ? R.string.active_booking_meter_stop_button
							: R.string.active_booking_details_job_complete_button));
			mMadeContactJobCompleteButton.setBackgroundResource(getThemeResourceId(R.attr.button_common_green_background));
			mMadeContactJobCompleteButton.setTextColor(Service().getResources().getColorStateList(getThemeResourceId(R.attr.button_common_green_text)));
			mMadeContactJobCompleteButton.invalidate();
			 showMiddleButton(mFreeButton);
			updateFreeButton(Service().GPS().getLastLocation());
			freeButton();
		}

		// Clear all rows
		mDetailsValues.removeAllViews();

		// Add rows
		String paymentType = getContext().getString(R.string.active_booking_payment_type_cash);
		if (mBooking.getCurrentPaymentType() != null && mBooking.isInvoicePayment())
			paymentType = getContext().getString(R.string.active_booking_payment_type_invoice);
		else if (mBooking.getCurrentPaymentType() != null && mBooking.getCurrentPaymentType().compareToIgnoreCase(PaymentType.CARD.getValue()) == 0)
			paymentType = getContext().getString(R.string.active_booking_payment_type_card);
		addDetailsRowDouble(
				mDetailsValues, 
				R.string.active_booking_details_time,
				(mBooking.getPrebooked() || ClientConfig.getInstance().getAsapTimes() == true) ? ((mBooking.getPrebooked() ? "*" : "") + mBooking.getPickupDateFormatted()) 
						: Service().getString(R.string.active_booking_details_time_asap),
				R.string.active_booking_details_type,
				paymentType);

		// Don't add rows for anything which isn't needed
		String userName = "";
		if (mBooking.getUser() != null && mBooking.getUser().getName() != null)
			userName = mBooking.getUser().getName();
		if (mBooking.getAccount() != null && mBooking.getAccount().getName() != null)
		{
			addDetailsRowDouble(
					mDetailsValues, 
					R.string.active_booking_details_name,
					userName,
					R.string.active_booking_details_client,
					mBooking.getAccount().getName());
		}
		else
		{
			addDetailsRow(mDetailsValues, R.string.active_booking_details_name, userName);
		}

		// Add the phone number row
		if (ClientConfig.getInstance().getPhoneNumberDisplay() != PhoneNumberDisplay.NoNumber)
		{
			String phone = null;
			if (mBooking.getUser() != null)
			{
				if (mBooking.getUser().getDirectConnectPhone() != null)
					phone = mBooking.getUser().getDirectConnectPhone();
				else if (ClientConfig.getInstance().getPhoneNumberDisplay() == PhoneNumberDisplay.BasePhoneNumber)
					phone = ClientConfig.getInstance().getClientPhone();
				else if (mBooking.getUser().getPhone() != null)
					phone = mBooking.getUser().getPhone();
			}
			if (phone != null && phone.length() > 0)
			{
				SpannableString mnumber = new SpannableString(phone);
				mnumber.setSpan(new URLSpan("tel:" + phone), 0, mnumber.length(), 0);
				mnumber.setSpan(new ForegroundColorSpan(Service().getResources().getColor(getThemeResourceId(R.attr.active_booking_value))), 0, mnumber.length(), 0);
				addDetailsRow(
						mDetailsValues, 
						R.string.active_booking_details_phone,
						mnumber);
			}
		}

		// Show if not hidden, or if hidden until POB and we are after POB
		HideValues hideFare = ClientConfig.getInstance().getBooking().getHidePrice();
		if (mBooking.getConfig().getDisplayType() != DisplayType.Mileage && mBooking.getConfig().getDisplayType() != DisplayType.MileageAndPriceOnComplete &&
				(hideFare == HideValues.none || (hideFare == HideValues.until_pob && mBooking.isAfterPOB())))
		{
			int resource = R.string.active_booking_details_estimate;
			if (mBooking.getPayment() != null && mBooking.getPayment().getFixed())
				resource = R.string.active_booking_details_amount;
			if (mBooking.getPaymentPrepaid())
				resource = R.string.active_booking_details_prepaid;
			else if (mBooking.getMeterEnabled() && (mBooking.getPayment() == null || !mBooking.getPayment().getFixed()))
				resource = R.string.active_booking_details_metered;

			// Build the price string
			String price = String.format(
					getContext().getString(R.string.currency_format),
					ClientConfig.getInstance().getCurrency(),
					(mBooking.getPayment() != null) ? ((mBooking.getConfig().getDisplayType() == DisplayType.Cost) ? mBooking.getPayment().getCost() : mBooking.getPayment().getPrice()) : 0.0);
			addDetailsRow(
					mDetailsValues,
					R.string.active_booking_details_fare,
					String.format(
							"%1$s (%2$s)",
							price,
							getContext().getString(resource)));
			// if there is any cash to be paid to the driver, add row.
			if (mBooking.getPayment() != null && mBooking.getPayment().getDriverCollects() > 0)
			{
				addDetailsRow(
						mDetailsValues,
						R.string.active_booking_details_driver_collects,
						String.format(
								getContext().getString(R.string.currency_format),
								ClientConfig.getInstance().getCurrency(),
								mBooking.getPayment().getDriverCollects()
								));
			}
		}

		// Show if displayed discount
		if (mBooking.getPayment() != null && (mBooking.getPayment().getDiscountPrice() != 0 || mBooking.getPayment().getDiscountCost() != 0))
		{
			// Based on the payment type
			String discount = "";
			if (mBooking.getConfig().getDisplayType() == DisplayType.Cost)
			{
				if (mBooking.getPayment().getDiscountCostType() == DiscountType.PERCENTAGE)
					discount = String.format("%.2f%%", mBooking.getPayment().getDiscountCost());
				else
					discount = String.format(
							getContext().getString(R.string.currency_format),
							ClientConfig.getInstance().getCurrency(),
							mBooking.getPayment().getDiscountCost());
			}
			else
			{
				if (mBooking.getPayment().getDiscountPriceType() == DiscountType.PERCENTAGE)
					discount = String.format("%.2f%%", mBooking.getPayment().getDiscountPrice());
				else
					discount = String.format(
							getContext().getString(R.string.currency_format),
							ClientConfig.getInstance().getCurrency(),
							mBooking.getPayment().getDiscountPrice());
			}

			// Add it if we have something
			if (discount.length() > 0)
				addDetailsRow(
						mDetailsValues,
						R.string.active_booking_details_discount,
						discount);
		}

		// Add rows
		if (mBooking.getData() != null && mBooking.getData().getAddress() != null)
			addDetailsRow(
					mDetailsValues,
					R.string.active_booking_details_pickup,
					mBooking.getData().getAddress());

		// Show if not hidden, or if hidden until POB and we are after POB
		HideValues hideDestination = ClientConfig.getInstance().getBooking().getHideDestination();
		if (mBooking.getData() != null && mBooking.getData().getDestination() != null &&
				(hideDestination == HideValues.none || (hideDestination == HideValues.until_pob && mBooking.isAfterPOB())))
		{
			addDetailsRow(
					mDetailsValues,
					R.string.active_booking_details_destination,
					mBooking.getData().getDestination());
		}

		// Add a row
		if (mBooking.getVehicleType() != null || mBooking.getSeats() > 0)
		{
			// Concatenate the two
			String concat = (mBooking.getVehicleType() != null) ? mBooking.getVehicleType() : "";
			if (mBooking.getSeats() > 0)
				concat += ((mBooking.getVehicleType() != null) ? " / " : "") + Integer.toString(mBooking.getSeats());
			addDetailsRow(
					mDetailsValues,
					R.string.active_booking_details_vt,
					concat);
		}

		// Flash if requested and never seen
		if (mBooking.getData() != null && mBooking.getData().getInfoFlash() && !mInfoShowed)
		{
			mInfoShowed = true;
			startInfoAlert();
		}
	}

	private void showMiddleButton(Button button) {
		mFreeButton.setVisibility(View.GONE);
		mEtaButton.setVisibility(View.GONE);
		if (button != null) {
			button.setVisibility(View.VISIBLE);
		} else {
			mEtaButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		hideKeybord();
		// TOTAL_VIEW steps back to PAYMENT_VIEW while the current payment type still needs capture.
		// Otherwise the chosen payment type is dropped and the flow returns to the meter, or to
		// DETAILS_VIEW with distance tracking restarted.
		if (mCurrentView == TOTAL_VIEW) {
			if (mBooking != null) {
				if (mBooking.isShared() && PIMManager.getInstance() != null
						&& mCalculator != null)
					mCalculator.setSegmentPayment(mBooking.getSegment(), false);
				if (checkMustCapture(mBooking.getCurrentPaymentType()))
					showView(PAYMENT_VIEW);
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
						showView(DETAILS_VIEW);
					}
				}
			}
		} else if (mCurrentView == INSTRUCTIONS_VIEW) {
			showView(DETAILS_VIEW);
		} else if (mCurrentView != DETAILS_VIEW) {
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
			showView(DETAILS_VIEW);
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
		mIsCompleting.set(false);

		if (MeterEventsQueue.getInstance() != null)
			MeterEventsQueue.getInstance().release();
	}

	public void finishBooking(final boolean bypassRules,
			boolean checkStatus, ICompleteButtonEnable completeButtonEnableCallback) {
		synchronized (LOCK_FINISH) {
			mCompleteButtonEnableCallback = completeButtonEnableCallback;
			finishBooking(bypassRules, checkStatus);
		}
	}

	private void finishBooking(final boolean bypassRules, boolean checkStatus) {
		if (mBooking == null)
			return;

		enableCompleteButton(false);
		if (BookingStatus.ENROUTE.name().equalsIgnoreCase(
				mBooking.getStatus()))
			arrived(bypassRules);
		else if (BookingStatus.ARRIVED.name().equalsIgnoreCase(
				mBooking.getStatus())) {
			if (Service().PushedConfig().getRequireBookingDestination()
					&& (mBooking.getData() == null || mBooking.getData()
							.getDestinationId() == 0))
				Service().showDestionationUpdateView(true,
						new DestionationUpdate<ActiveBookingView>(this) {

							@Override
							public void run(Zone zone, Area area, int eta) {
								madecontact(zone != null ? zone.getID() : 0,
										area != null ? area.getID() : 0, eta,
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
													showView(PAYMENT_VIEW);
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
			if (checkStatus && !allowFinish()) {
				enableCompleteButton(true);
				return;
			}
			if (mDistanceCalculator != null)
				mDistanceCalculator.Stop();
			if (mBooking.getPaymentPrepaid())
				complete(bypassRules);
			else if (mBooking.getPaymentType() != null
					&& mBooking.getPaymentType().compareToIgnoreCase(
							PaymentType.INVOICE.getValue()) == 0) {
				if (mBooking != null && mBooking.getPayment() == null)
					createPayment(PaymentType.INVOICE.getValue(), null,
							bypassRules);
				else if (checkMustCapture(mBooking.getCurrentPaymentType()))
					showView(PAYMENT_VIEW);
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
		int waiting = mPaymentCaptureData.hasWaiting(mBooking.getSegment()) ? mPaymentCaptureData
				.getWaiting(mBooking.getSegment()).intValue() : 0;
		final boolean useMeter = mBooking.getMeterEnabled()
				&& mCalculator != null;

		double price = useMeter ? mCalculator.getTotalPrice()
				: mPaymentTotals != null ? mPaymentTotals.getPriceTotal()
						: mBooking.getPayment() != null ? mBooking.getPayment()
								.getPrice() : 0;

		double cost = useMeter ? mCalculator.getTotalCost()
				: mPaymentTotals != null ? mPaymentTotals.getCostTotal()
						: mBooking.getPayment() != null ? mBooking.getPayment()
								.getCost() : 0;

		double mileage = useMeter ? mBooking.getConfig()
				.getDisplayMileageType() == DisplayMileageType.ACTUAL ? mCalculator
				.getDistance() : mCalculator.getChargedDistance()
				: !mPaymentCaptureData.hasMileage(mBooking.getSegment()) ? mDistanceCalculator != null ? FareCalculator
						.toUnitDistance(mDistanceCalculator.getMeters()) : 0
						: mPaymentCaptureData.getMileage(mBooking.getSegment()).doubleValue();

		double displayPrice = mBooking.getConfig().getDisplayType() == DisplayType.Cost
				&& mBooking.getConfig().getRequireSignatureLabel() == SignatureDisplayType.Cost?cost:price;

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

	private boolean shouldForcePaymentTypeSelector() {
		return ClientConfig.getInstance().getForcePaymentSelector()
				&& (shouldShowPaymentTypeSelector()
						|| PushedConfig.getInstance().isVerifone() || PushedConfig
						.getInstance().isVerifonePIM());
	}

	public void showChoosePaymentTypeDialog(boolean bypassRules) {
		if (mSavedTransaction != null) {
			createPayment(PaymentType.PREPAIDCARD.getValue(), null, bypassRules);
		} else {
			mPaymantSelector.set(true);
			Service().showActiveBookingPaymentTypeView(isShowDigitalPayments(), allowSwitchAccount(), allowCardCash(), isDispatchCardPayment(), allowSmsLink(), new WeakPaymentTypeRunnable<ActiveBookingView>(this) {
				@Override
				public void run(PaymentType payType, String email) {
					mParent.get().onPaymentTypeSelected(payType, email, bypassRules);
				}
			});
		}
	}

	private boolean isDispatchCardPayment() {
		return mBooking != null && PaymentType.CARD.getValue().equalsIgnoreCase(mBooking.getPaymentType());
	}

	private boolean allowSmsLink() {
		return mBooking != null && mBooking.getConfig().getSmsPayments() && (mBooking.getPaymentType().equalsIgnoreCase(PaymentType.CASH.getValue()) || mBooking.getConfig().getSwitchAvailable());
	}

	private boolean allowCardCash() {
		return mBooking.getPaymentType().equalsIgnoreCase(PaymentType.CASH.getValue()) || mBooking.getConfig().getSwitchAvailable();
	}

	private boolean allowSwitchAccount() {
		return mBooking != null && (mBooking.isInvoicePayment() || mBooking.getConfig().getSwitchCashToAccount());
	}

	private void onPaymentTypeSelected(PaymentType payType, String email, boolean bypassRules) {
		if (payType.ordinal() == PaymentType.PREPAIDCARD.ordinal())
			Service().showPrepaid(false, bypassRules, true);
		else
			createPayment(payType.getValue(), email, bypassRules);
	}

	@Override
	public void payment(final belroNexPaymentData paymentData) {
		if (paymentData != null && PIMManager.getInstance() != null && mBooking != null && mBooking.isShared() && mBooking.getSharedSegments() > mBooking.getSegment()) {
			if (getDuplicatePaymentCommand() != false) return;
			final String orderID = (paymentData.OrderID != null && paymentData.OrderID.length() > 0) ? paymentData.OrderID : UUID.randomUUID().toString().replace("-", "");
			finishSharedSegment(mBooking.getSegment(), getPassengers(), orderID, paymentData.CardAuthCode, paymentData.CardNumber, paymentData.CardSchema, new WeakRunnable<ActiveBookingView>(this) {
				@Override
				public void run() {
					if (belroNexMeterManager.getInstance() != null) {
						belroNexMeterManager.getInstance().clearData();
					}
					if (PIMManager.getInstance() != null)
						PIMManager.getInstance().clearData();

					if (BookingStatus.ARRIVED.name().equalsIgnoreCase(mBooking.getStatus())) {
						mParent.get().madecontactInternal(0, 0, 0, true);
					} else {
						pimPaymentInternal(paymentData);
					}
				}
			});
		} else {
			pimPaymentInternal(paymentData);
		}
	}

	private void pimPaymentInternal(belroNexPaymentData paymentData) {
		if (Service().getState() == belroNexMeterState.PAYMENT || Service().getState() == belroNexMeterState.VACANT) {
			if (paymentData != null) {
				// Anything that doesn't belong to the current, still open booking is handled as a late payment
				boolean lateJob = !(mBooking != null && !mIsCompleting.get() && !mIsCompleted.get() && (mLastpaymentId == 0 || mLastpaymentId != paymentData.PaymentID) && mBooking.getPaymentId() == paymentData.PaymentID);

				boolean wasCard = wasCardPayment(paymentData);

				if (lateJob) {
					paymentLate(paymentData, wasCard);
				} else {
					paymentInternal(paymentData, wasCard);
				}
			}
		}
	}

	private boolean wasCardPayment(belroNexPaymentData paymentData) {
		if (paymentData.PaymentType == PaymentType.CARD) {
			for (Transaction trans : mTransactions) {
				if (trans != null && (paymentData.CardAuthCode != null && paymentData.CardAuthCode.equalsIgnoreCase(trans.getAuthcode())))
					return true;
			}
		}
		return false;
	}

	private void paymentLate(final belroNexPaymentData paymentData, boolean wasCardPayment) {
		if (!mIsCompleted.get())
			try {
				mPaymentWait.acquire(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		final JSONObject additional;
		int accountCardId = 0;
		int accountId = 0;
		if (!wasCardPayment && paymentData.PaymentType == PaymentType.CARD) {
			additional = new JSONObject();
			try {
				additional.put("authcode", paymentData.CardAuthCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Type account = PIMManager.getInstance().getAccount();
			if (account != null) {
				accountId = account.getAccountId();
				accountCardId = account.getAccountCardId();
			}
		} else {
			additional = null;
		}


		Service().API().processLatePayment(paymentData.PaymentID,
				0,
				0,
				0,
				mMath.toInt(paymentData.Tip),
				mMath.toInt(paymentData.Surcharge),
				0,
				0,
				paymentData.Email,
				paymentData.PaymentDate,
				paymentData.CardNumber,
				accountId,
				accountCardId, paymentData.CardExpiryMonth, paymentData.CardExpiryYear, additional != null ? additional.toString() : null,
				true, paymentData.DriverRating,
				0,
				new WeakResponseRunnable<Payment, ActiveBookingView>(this) {
					@Override
					public void run(APIResponse<Payment> res) {

					}
				});

		if (paymentData.Signature != null) {
			Service().API().signature(paymentData.PaymentID, 0, paymentData.Signature, 0, null);
		}

		if (mBooking == null || mBooking.getPaymentId() == paymentData.PaymentID) {
			Service().ensureActiveNotVisible(null, mBooking != null ? mBooking.getID() : 0);
		}
	}

	private void paymentInternal(final belroNexPaymentData paymentData, boolean wasCardPayment) {
		boolean isPaymentSummary = mBooking != null && mBooking.getConfig().getForcePaymentSummary() == 1;
		boolean isPaymentSelection = ClientConfig.getInstance().getForcePaymentSelector() && !(paymentData.PaymentType == PaymentType.CARD);


		if (isPaymentSummary || isPaymentSelection) {
			setPaymentData(paymentData);
			if (isPaymentSummary) {
				makePaymentInternal(ClientConfig.getInstance().willMeterBypassRules());
			}
		} else {
			mCalculator.setTip(paymentData.Tip);
			mCalculator.setSurcharge(paymentData.Surcharge);

			if (wasCardPayment || paymentData.PaymentType != PaymentType.CARD || mBooking.isShared()) {
				processPayment(paymentData.Signature, paymentData.Email,
						paymentData.Tip,
						paymentData.Surcharge,
						0.0, null, 0, 0, null, null, null, null,
						null, paymentData.PaymentDate,
						false, ClientConfig.getInstance().willMeterBypassRules(), false, paymentData.DriverRating, null, null, null);
			} else {
				JSONObject additional = new JSONObject();
				try {
					additional.put("order_id", paymentData.OrderID);
					additional.put("authcode", paymentData.CardAuthCode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int accountCardId = 0;
				int accountId = 0;
				Type account = PIMManager.getInstance().getAccount();
				if (account != null) {
					accountId = account.getAccountId();
					accountCardId = account.getAccountCardId();
				}

				processPayment(paymentData.Email,
						paymentData.Tip,
						paymentData.Surcharge,
						0.0,
						paymentData.CardNumber,
						accountId,
						accountCardId,
						null,
						paymentData.CardExpiryMonth,
						paymentData.CardExpiryYear,
						null,
						additional.toString(),
						paymentData.PaymentDate,
						false, ClientConfig.getInstance().willMeterBypassRules(), paymentData.DriverRating, null);
			}
		}
	}

	private boolean getDuplicatePaymentCommand() {
		return (mCalculator != null && mCalculator.isStarted()) ||
				((mCalculator == null || !mCalculator.isPayment()) && mDroppingOff != true);
	}

	public void showFloatingMeter() {
		if (mCalculator != null && mCalculator.isAvailable()) {
			if (mMeterNotifierView != null)
				mMeterNotifierView.showFloatingMeter();
		}
	}

	public void hideFloatingMeter() {
		if (mCalculator != null && mCalculator.isAvailable()) {
			if (Service() != null)
				Service().updateActiveBookingMeterView();
		}

		if (mMeterNotifierView != null)
			mMeterNotifierView.hideFloatingMeter();
	}

	public void showDetails() {
		if (mCalculator == null || !mCalculator.isCapture())
			showView(DETAILS_VIEW);
	}

	public void setBooking(Booking booking) {
		if (PIMManager.getInstance() != null)
			PIMManager.getInstance().addPaymentListener(this);
		if (Service() != null) {
			Service().GPS().setUpdateInterval(0L, 0.0F);
			Service().startAutoAdjustBrightness();
		}
		int prevId = mBooking != null ? mBooking.getID() : 0;
		String prevNotice = getNotice();

		boolean forcePaymentReload = false;
		if (mBooking != null
				&& mBooking.getPaymentType() != null
				&& booking != null
				&& booking.getPaymentType() != null) {

			if (mBooking.getPaymentType().compareToIgnoreCase(booking.getPaymentType()) != 0) {
				forcePaymentReload = mCurrentView != PAYMENT_VIEW;
				mChangedPaymentType = null;
			}
		}

		mBooking = booking;

		if (mChangedPaymentType != null)
			mBooking.setPayment(mBooking.getPayment(), mChangedPaymentType, mBooking.getReferrerId());


		if (mBooking != null) {
			final boolean newBooking = mBooking.getID() > 0 && mBooking.getID() != prevId;
			if (newBooking) {
				mTransactions.clear();
				mDroppingOff = false;
				mPaymantSelector.set(false);
				mIsCompleted.set(false);
				mIsCompleting.set(false);
				mDefaultPassengers = 1;
				mPayment = false;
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
				mAutoPOBClose.set(false);
				mPaymentCaptureData = new PaymentCapture();
				mETA = mBooking.getETA() * 60000;
				mETADelay = mETA % 60000;
				ensureETA(true);

				showView(DETAILS_VIEW);
				showBookingNotice(getNotice(), 3000);
				if (mCalculator != null)
					mCalculator.Stop();
				showMeterNotifier(false);


				if (Service() != null && Service().isMeterActiveView()) {
					Service().setDisableShowMeterTimer(false);
					Service().showPreviousView(ActiveBookingMeterView.class);
				}

				mExtraCharges = null;
				mDetailedExtras = 0;

				if (mBooking.getPayment() != null &&
						!mBooking.getPayment().getFixed() &&
						!mBooking.getMeterEnabled() &&
						mBooking.getConfig().getExtras() != null &&
						mBooking.getConfig().getExtras().length > 0) {

					mExtraCharges = new ExtraCharge[mBooking.getConfig().getExtras().length];
					for (int i = 0; i < mBooking.getConfig().getExtras().length; i++)
						mExtraCharges[i] = new ExtraCharge(mBooking.getConfig().getExtras()[i], mBooking.getSharedSegments(), mBooking.getSharedPassengers());

					updateExtras(mExtraCharges);
				}


				if (mBooking.getBookingType() == BookingType.STREETJOB && MeterEventsQueue.getInstance() != null) {
					System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
					System.out.println("RELEASING STREET JOB");
					System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
					MeterEventsQueue.getInstance().release();
				}

			} else if (mBooking.getReload() || forcePaymentReload) {
				showView(!forcePaymentReload ? mCurrentView : DETAILS_VIEW);
				String currentNotice = getNotice();
				if (currentNotice.length() > 0 && prevNotice.compareToIgnoreCase(currentNotice) != 0)
					showBookingNotice(currentNotice, 1000);
			}
			Service().AudioPrompt().setBooking(mBooking);
			mBookingPickupLocation = null;
			mAutoPOBStopped.set(false);
			mAutoPOBClose.set(false);

			if (mBooking.getData() != null) {
				mBooking.ensureZone();
			}

			if (mBooking.getData() != null &&
					mBooking.getData().getAddressId() > 0 &&
					mBooking.getData().getApprovedAddress()) {
				mBookingPickupLocation = new Location("Zone location");
				mBookingPickupLocation.setLatitude(mBooking.getLatitude());
				mBookingPickupLocation.setLongitude(mBooking.getLongitude());

				if (mBooking.getPickupOrder() == 1 && mBooking.getLatitude() != 0 && mBooking.getLongitude() != 0) {
					mFirstBookingPickupLocation = new Location("Zone location");
					mFirstBookingPickupLocation.setLatitude(mBooking.getLatitude());
					mFirstBookingPickupLocation.setLongitude(mBooking.getLongitude());
				}
			}

			if (mBooking.getStatusAlert()) {
				startPOBAlert();
			} else {
				stopPOBAlert();
			}

			if (mBooking.shouldStartEnabled() && mCalculator != null &&
					(BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus()) || BookingStatus.ARRIVED.name().equalsIgnoreCase(mBooking.getStatus()) || mBooking.getPickupOrder() > 1)) {
				mCalculator.Start(mBooking);

				if (mCalculator != null && !mCalculator.hasState(mBooking.getID()) && !mCalculator.isStarted() && mBooking != null &&
						(BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus()) || mBooking.getPickupOrder() > 1) &&
						!mCalculator.isPOBWaitTimeStarted() && !mCalculator.getPayment()) {
					mCalculator.StartJob();
				}

				if (newBooking && isMeterStreetJobFixedFare()) {
					belroNexMeterManager.getInstance().setFixedFare(mCalculator.getBooking().getPayment().getPrice());
				}
			}

			if (newBooking) {
				mCurrentFreeAvailability = false;
				freeButton();
			}


			if (!mBooking.getMeterEnabled() && mDistanceCalculator != null &&
					(BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus()) || mBooking.getPickupOrder() > 1)) {
				mDistanceCalculator.Start(mBooking);

				if (!mBooking.shouldStartEnabled() && mCalculator != null && mCalculator.isStarted())
					mCalculator.Stop();
			}

			showMeterNotifier(!mBooking.getMeterEnabled());

			if (newBooking && mBooking.getBookingType() == BookingType.STREETJOB && MeterEventsQueue.getInstance() != null) {
				System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
				System.out.println("RELEASING STREET JOB");
				System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
				MeterEventsQueue.getInstance().release();
			}

			if (!mPaymantSelector.get()) {
				if (mBooking.getMeterEnabled() && mCalculator != null) {
					if (mCalculator.isAvailable() && Service() != null) {
						if (!Service().getDisableShowMeterTimer())
							Service().showActiveBookingMeterView();
						else
							Service().updateActiveBookingMeterView();
					}
				} else {
					if (Service() != null && Service().isMeterActiveView()) {
						Service().setDisableShowMeterTimer(true);
						Service().showPreviousView(ActiveBookingMeterView.class);
					}
				}
			}

			if (ClientConfig.getInstance().getSettings().getDriverNearbyRadius() != null)
				startActiveBookingTrackingActivity();

			if (mCurrentView == PAYMENT_VIEW) {
				ensurePaymentCaptureData();
				populatePayment();
			}

			ensureFixedFare();

			ensureRequestingSignatureFromDevices();
		}
	}

	private boolean ensureRequestingSignatureFromDevices() {
		if (mBooking != null && mBooking.getAccount() != null && mBooking.isAfterPOB() && mBooking.isInvoicePayment() && !isPrepaidCardAccount()) {
			if (mCalculator != null && mCalculator.isMeterAvailable() && belroNexMeterManager.getInstance() != null && belroNexMeterManager.getInstance().supportsSignature() && !belroNexMeterManager.getInstance().isSignatureDisabled()) {
				belroNexMeterManager.getInstance().requestSignature(mBooking.getAccount().getID(), mBooking.getAccount().getPersonalID(), mBooking.getPaymentType(), mBooking.getAccount().getFields(), mBooking != null ? (mBooking.getConfig().getRequireSignature() != RequireSignature.No) : false);
				return true;
			} else if (PIMManager.getInstance() != null && PIMManager.getInstance().supportsSignature() && !PIMManager.getInstance().isSignatureDisabled()) {
				PIMManager.getInstance().requestSignature(mBooking.getAccount().getID(), mBooking.getAccount().getPersonalID(), mBooking.getPaymentType(), mBooking.getAccount().getFields(), mBooking != null ? (mBooking.getConfig().getRequireSignature() != RequireSignature.No) : false);
				return true;
			}
		}
		return false;
	}

	private void ensureFixedFareConnect() {
		if (mEnsureFixedFareConnect)
			ensureFixedFare();

		mEnsureFixedFareConnect = false;
	}

	public void ensureFixedFare() {
		if (mCalculator != null && mCalculator.isMeterHiredFixedFare() && !Service().isBookingCompeleted(mBooking)) {
			belroNexMeterManager.getInstance().setFixedFare(mBooking.getPayment().getPrice());
		}
	}

	private boolean isAfterPOB() {
		return mBooking != null &&
				BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus()) &&
				mBooking.getRequestPlace() == 1;
	}

	private String getNotice() {
		if (mBooking==null)
			return "";
		return (mBooking.getNotice()!=null?(mBooking.getNotice()):"") + (mBooking.getPaymentNotice()!=null?((mBooking.getNotice()!=null?"\n":"") + mBooking.getPaymentNotice() ):"");
	}

	private void showBookingNotice(String notice, int time) {
		postDelayed(new WeakRunnable<ActiveBookingView>(this, notice) {
				@Override
				public void run() {
					String mData = (String)this.mData;
					if (mData.length()>0 && Service()!=null)
						Service().showActiveBookingNoticeView(mData);
				}}, time);
	}

	private void ensureETA(boolean force) {
		if (force)
			startETA();

		if (mETA>=0&&mEtaButton!=null) {
			mEtaButton.setText(String.format(Service().getString(R.string.active_booking_details_eta_button), mETA/(1000*60)));
		}
		if (mETA<=ClientConfig.getInstance().getETAFlash()*60*1000)
			startETAAlert();
		else
			stopETAAlert();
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

		int beeps = mETAPlaySound;
		stopETASound();
		mETASoundLock.lock();
		try {
			mETAPlaySound = beeps;
		} finally {
			mETASoundLock.unlock();
		}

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

	public void processLocation(Location loc) {
		if (loc != null && LocationUtils.isValidLocation(loc)) {
			if ((mBooking == null) || !mBooking.getForceSTC())
				updateFreeButton(loc);
			processAutoPOB(loc);
		}
	}

	public boolean canLastResumeMessage() {
		return mLastResumeMessage+(20*1000)<System.currentTimeMillis();
	}

	public void setLastResumeMessage() {
		mLastResumeMessage = System.currentTimeMillis();
	}

	private void processAutoPOB(Location loc) {
		if (mCalculator!=null)
			mCalculator.wasClose(loc, mFirstBookingPickupLocation);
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


				if (loc.hasSpeed()&&(loc.getSpeed()*3600) > booking.getData().getZone().getAutoPOBSpeed() && mAutoPOBStopped.get()) {
					System.out.println("Speed up and made contact");
					mAutoPOBClose.set(false);
					mAutoPOBStopped.set(false);
					mLastIdleLocation = null;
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
			for (AccountField accField : account.getFields()) {
				if (!withError)
					if (accField.getError()==null||accField.getError().isEmpty())
						withError = false;
					else
						withError = true;
				accErrors.put(accField.getKey(), accField.getError());
			}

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
		Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this, error) {
			@Override
			public void run() {
				mAccountPINText.setError((String)mData);
			}
		});
	}

	public boolean isMeterAvailable() {
		return mCalculator != null && mCalculator.isAvailable();
	}

	public void backToActive() {
		Service().showPreviousView(
				isMeterAvailable() ? ActiveBookingMeterView.class : ActiveBookingView.class,
				BaseMessageAddView.class);
	}

	protected void updateFreeButton(Location location) {

		if (mBooking != null && mBooking.getForceSTC()) {
			mCurrentFreeAvailability = BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus());
			freeButton();
			return;
		}

		if (location == null)
			return;

		if (mBooking != null && mBooking.getData() != null && LocationUtils.isValidLocation(location) && mBooking.getData().getDestinationLatitude() > 0.0 && (mBooking.getData().getDestinationLongitude() != 0.0 || mBooking.getData().getDestinationLatitude() != 0)) {  	
			if (BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus())) {
				Location STCLocation = new Location("Belronex destination STC");
				STCLocation.setLatitude(mBooking.getData().getDestinationLatitude());
				STCLocation.setLongitude(mBooking.getData().getDestinationLongitude());

				boolean currentSTCAvailability = false;
				if (STCLocation.distanceTo(location) <= mBooking.getSTCDistance() ){
					currentSTCAvailability = true;
				}

				// If currentAvalabilty has changed from the previous then
				// we must change the status of the STC button.
				if (mCurrentFreeAvailability != currentSTCAvailability) {
					mCurrentFreeAvailability = currentSTCAvailability;
					Service().AlertManager().alert("stc", 500, 200);
					free();
				}
			}
		}

	}

	public boolean allowBids() {
		return mCurrentFreeAvailability && ClientConfig.getInstance().getEnabledSTCBiding() &&
				mBooking.getData().getReason() == 4;
	}

	public void madecontact(boolean byClick)
	{
		madecontact(0, 0, 0, byClick);
	}

	@Override
	public void statusChanged(belroNexMeterConnectionStatus status) {
		if (status == belroNexMeterConnectionStatus.CONNECTED) {
			mEnsureFixedFareConnect = true;
		}
		enableCompleteButton(getMadeContactEnabled());
	}

	@Override
	public void meterPayment(belroNexMeterData data) {

		if (processLatePayment(data)) {
			return;
		}

		if (shouldShowSummary()) {
			setPaymentData(data);
			makePaymentInternal(ClientConfig.getInstance().willMeterBypassRules());
		} else {
			completeMeteredJob(data);
		}
	}

	private boolean processLatePayment(belroNexMeterData data) {
		int tripId = getExternalTripId(data);

		if (mBooking == null || mIsCompleting.get() || mIsCompleted.get()
				|| (mLastpaymentId != 0 && mLastpaymentId == tripId)
				|| (mBooking != null && tripId > 0 && mBooking.getPaymentId() != tripId)) {

			// Block until mPaymentWait is released for the current payment
			if (!mIsCompleted.get() && (tripId == 0
					|| (mBooking != null && tripId > 0 && mBooking.getPaymentId() == tripId))) {
				try {
					mPaymentWait.acquire(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (tripId == 0) {
				tripId = mLastpaymentId;
			}

			if (tripId == 0) {
				System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
				System.out.println("RELEASING CARD DATA");
				System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");

				if (MeterEventsQueue.getInstance() != null) {
					MeterEventsQueue.getInstance().release();
				}

				return true;
			}

			JSONObject infoJSON = null;

			if (data.PaymentType == PaymentType.CARD) {
				infoJSON = new JSONObject();
				try {
					infoJSON.put("surcharge", data.Surcharge);
					infoJSON.put("tip", data.Tip);
					infoJSON.put("authcode", data.CardAuthCode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			int accountId = 0;
			int accountCardId = 0;

			final Type account = belroNexMeterManager.getInstance().getAccount();
			if (account != null) {
				accountId = account.getAccountId();
				accountCardId = account.getAccountCardId();
			}

			// Process the late payment
			Service().API().processLatePayment(tripId, data.Meter, data.Extras, 
					data.Tolls, data.Tip, data.Surcharge, data.Commission, data.Passengers,
					null, 0L, data.CardNumber, accountId, accountCardId, 
					data.CardExpiryMonth, data.CardExpiryYear, 
					infoJSON == null ? null : infoJSON.toString(), ClientConfig.getInstance().willMeterBypassRules(),

					data.DriverRating, 0, new WeakResponseRunnable<Payment, ActiveBookingView>(this) {
						@Override
						public void run(APIResponse<Payment> result) {
							System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
							System.out.println("RELEASING PROCESS LATER");
							System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");

							if (MeterEventsQueue.getInstance() != null) {
								MeterEventsQueue.getInstance().release();
							}
						}
					});

			if (data.Signature != null) {
				Service().API().signature(tripId, 0, data.Signature, 0, null);
			}

			return true;
		}

		return false;
	}

	private int getExternalTripId(belroNexMeterData data) {
		if (data.ExternalTripId == null || data.ExternalTripId.length() == 0) {
			return 0;
		}
		return belroNexDatabase.getInstance().getPaymentId(data.ExternalTripId);
	}

	public void completeMeteredJob(final belroNexMeterData data) {

		if (ClientConfig.getInstance().getForcePaymentSelector() && data.PaymentType != PaymentType.CARD) {
			setPaymentData(data);
			Service().updateActiveBookingPaymentTypeView(true);
			return;
		}

		if (data.PaymentType == PaymentType.CARD) {
			JSONObject infoJSON = new JSONObject();
			try {
				infoJSON.put("surcharge", data.Surcharge);
				infoJSON.put("tip", data.Tip);
				infoJSON.put("authcode", data.CardAuthCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			int accountId = 0;
			int accountCardId = 0;

			final Type account = belroNexMeterManager.getInstance().getAccount();
			if (account != null) {
				accountId = account.getAccountId();
				accountCardId = account.getAccountCardId();
			}

			processPayment(null, data.Tip / 100.0f, data.Surcharge / 100.0f, data.Commission / 100.0f,
					data.CardNumber, accountId, accountCardId, null, data.CardExpiryMonth,
					data.CardExpiryYear, null, infoJSON.toString(), 0L, false, true,
					data.DriverRating, null);

		} else {
			if (mBooking.getPaymentType().compareToIgnoreCase(PaymentType.INVOICE.getValue()) == 0) {
				proccedAccount(ClientConfig.getInstance().willMeterBypassRules()); 
			} else { // CASH
				proccedCashCard(ClientConfig.getInstance().willMeterBypassRules());
			}
		}
	}

	private void setPaymentData(belroNexPaymentData data) {
		mPaymentData = data;
	}

	private void setPaymentData(belroNexMeterData data) {
		mPaymentData = new belroNexPaymentData();
		mPaymentData.PaymentType = data.PaymentType;
		mPaymentData.CardNumber = data.CardNumber;
		mPaymentData.CardExpiryMonth = data.CardExpiryMonth;
		mPaymentData.CardExpiryYear = data.CardExpiryYear;
		mPaymentData.CardAuthCode = data.CardAuthCode;
		mPaymentData.Signature = data.Signature;
	}

	@Override
	public void stateChanged(belroNexMeterState state) {
		ensureFixedFareConnect();

		if ((mCalculator == null || mCalculator.getBooking() == null)
				&& mBooking != null && mBooking.isMeterUsed()
				&& state != belroNexMeterState.HIRED) {
			finishBooking(ClientConfig.getInstance().willMeterBypassRules(), false);
		}
	}

	boolean isShowDigitalPayments() {
		return ClientConfig.getInstance().getBooking().getmBookingReferrals() != null
				&& ClientConfig.getInstance().getBooking().getmBookingReferrals().length > 0
				&& (BookingType.STREETJOB.equals(mBooking.getBookingType())
						&& PaymentType.CASH.getValue().equalsIgnoreCase(mBooking.getPaymentType())
						|| ClientConfig.getInstance().getForcePaymentSelector());
	}

	@Override
	public void panic(PanicType type) {
		if (type == PanicType.Passenger || type == PanicType.Both) {
			Service().customerPanic();
		}
	}

	/* (non-Javadoc)
	 * @see com.belroNex.Views.belroNexBaseView#front()
	 */
	@Override
	public void front() {
		Service().GPS().addActionListener(mGPSRunnable);
		// Payment buttons are re-enabled only when mCurrentView is PAYMENT_VIEW.
		if (mCurrentView == PAYMENT_VIEW)
			enablePaymentButtons(true);
		super.front();
	}

	/* (non-Javadoc)
	 * @see com.belroNex.Views.belroNexBaseView#back()
	 */
	@Override
	public void back() {
		if (mGPSRunnable != null)
			Service().GPS().removeActionListner(mGPSRunnable);
		super.back();
	}

	@Override
	public void onDestroy() {
		clearHints();
		mGPSHandler = null;

		if (mDetailsContainer != null) {
			mDetailsValues.removeAllViews();
		}
		mDetailsContainer = null;
		if (mInstructionsContainer != null)
			mInstructionsContainer.removeAllViews();
		mInstructionsContainer = null;
		mPaymentContainer = null;
		mTotalContainer = null;
		mETAContainer = null;
		if (mInstructionsValues != null)
			mInstructionsValues.removeAllViews();
		mInstructionsValues = null;
		if (mDetailsValues != null)
			mDetailsValues.removeAllViews();
		mDetailsValues = null;
		if (mTotalValues != null)
			mTotalValues.removeAllViews();
		mTotalValues = null;


		if (mMadeContactJobCompleteButton != null)
								mMadeContactJobCompleteButton.setOnClickListener(null);
						mMadeContactJobCompleteButton = null;

		if (mSwitchPaymentButton != null)
			mSwitchPaymentButton.setOnClickListener(null);
		mSwitchPaymentButton = null;

		if (mFareEditText != null)
			mFareEditText.destroy();
		mFareEditText = null;
		if (mExtrasEditText != null)
			mExtrasEditText.destroy();
		mExtrasEditText = null;
		if (mExtrasEditorText != null)
			mExtrasEditorText.setOnClickListener(null);
		mExtrasEditorText = null;
		if (mTollEditText != null)
			mTollEditText.destroy();
		mTollEditText = null;
		if (mTipEditText != null)
			mTipEditText.destroy();
		mTipEditText = null;
		mPPLEditText = null;
		mWaitingEditText = null;
		mAccountText = null;
		mAccountPINText = null;
		mVoucherText = null;
		mVoucherCheckbox = null;
		if (mMileageEditText != null)
			mMileageEditText.destroy();
		mMileageEditText = null;
		mEmailText = null;
		mETAText = null;


		mFareEditTextBox = null;
		mExtrasEditTextBox = null;
		mTollEditTextBox = null;
		mTipEditTextBox = null;
		mPPLEditTextBox = null;
		mWaitingEditTextBox = null;
		mAccountTextBox = null;
		mAccountPINTextBox = null;
		mVoucherTextBox = null;
		mVoucherCheckboxBox = null;
		mMileageBox = null;
		mEmailEditTextBox = null;

		if (mTotalCreditcardButton != null)
			mTotalCreditcardButton.setOnClickListener(null);
		mTotalCreditcardButton = null;

		if (mTotalSignatureButton != null)
			mTotalSignatureButton.setOnClickListener(null);
		mTotalSignatureButton = null;

		if (mFreeButton != null)
			mFreeButton.setOnClickListener(null);
		mFreeButton = null;
		if (mEtaButton != null)
			mEtaButton.setOnClickListener(null);
		mEtaButton = null;
		if (mOptionsButton != null)
			mOptionsButton.setOnClickListener(null);
		mOptionsButton = null;
		if (mPanicUsecase != null)
			mPanicUsecase.onDestroy();
		mPanicUsecase = null;
		if (mInfoButton != null)
			mInfoButton.setOnClickListener(null);
		mInfoButton = null;
		if (mInstructionsButton != null)
			mInstructionsButton.setOnClickListener(null);
		mInstructionsButton = null;
		if (mBackButton != null)
			mBackButton.setOnClickListener(null);
		mBackButton = null;
		if (mBackTotalButton != null)
			mBackTotalButton.setOnClickListener(null);
		mBackTotalButton = null;
		if (mSaveButton != null)
			mSaveButton.setOnClickListener(null);
		mSaveButton = null;
		if (mPaymentNextButton != null)
			mPaymentNextButton.setOnClickListener(null);
		mPaymentNextButton = null;
		if (mMinusWaittimeButton != null)
			mMinusWaittimeButton.setOnClickListener(null);
		mMinusWaittimeButton = null;
		if (mPlusWaittimeButton != null)
			mPlusWaittimeButton.setOnClickListener(null);
		mPlusWaittimeButton = null;
		if (mCancelButton != null)
			mCancelButton.setOnClickListener(null);
		mCancelButton = null;
		mBooking = null;
		mComment = null;
		mPaymentTotals = null;
		mChangedPaymentType = null;

		mInflater = null;

		//stop sound
		stopETASound();
		//kill ETA Thread
		if (mETAThread != null)
			mETAThread.clear();
		mETAThread = null;
		if (mETAHandler != null)
			stopETA();
		mETAHandler = null;
		mETAEvent = null;
		if (mCalculator != null)
			mCalculator.destroy();
		mCalculator = null;

		if (mMeterNotifierView != null)
			mMeterNotifierView.onDestroy();
		mMeterNotifierView = null;

		stopETAAlert();

		stopInfoAlert();

		mPOBDrawable = null;
		mInfoDrawable = null;
		mETADrawable = null;

		if (mGPSRunnable != null) {
			if (Service().GPS() != null)
				Service().GPS().removeActionListner(mGPSRunnable);
			mGPSRunnable.clear();
		}
		mGPSRunnable = null;
		belroNexMeterManager.removeListener(this);

		super.onDestroy();

	}

	public double getDetailedExtras() {
		if (mBooking == null)
			return 0;

		boolean isCustomFare = mBooking.getMeterEnabled() && mCalculator != null;
		return isCustomFare ? mCalculator.getDetailedExtras() :
				((mExtraCharges != null && mExtraCharges.length > 0) ? mDetailedExtras : 0);

	}

	public double getSurcharges() {
		if (mBooking == null
				|| mBooking.getConfig() == null)
			return 0;

		return mBooking.getConfig().getSurcharges();
	}

	private boolean isAccountCapture() {
		return mBooking != null && PaymentType.INVOICE.getValue().equalsIgnoreCase(mBooking.getCurrentPaymentType())
				&& !PaymentType.INVOICE.getValue().equalsIgnoreCase(mBooking.getPaymentType());
	}

//--------------------------------------------------------

	public void showPrepaid(final boolean check, final boolean bypassRules, boolean showFullList) {

		if (isPrepaidCardAccount()) {
			Type selectedPrepaid = new Type();
			selectedPrepaid.setAccountRef(mBooking.getAccount().getPersonalID());
			startTransaction(selectedPrepaid, check, false, null);
		} else {
			Service().showPrepaidProgramsView(showFullList, new WeakObjectRunnable<ActiveBookingView, Type>(this) {
				@Override
				public void run(Type selectedPrepaid) {
					if (check) {
						startTransaction(selectedPrepaid, check, false, null);
					} else {
						mParent.get().selectedPrepaid(selectedPrepaid, bypassRules);
					}
				}
			});
		}
	}

	private void selectedPrepaid(Type selectedPrepaid, boolean bypassRules) {
		if (selectedPrepaid == null) {
			makePayment(bypassRules);

		} else if (selectedPrepaid.getAccountRef().equalsIgnoreCase(PaymentType.CARDONE.getValue())) {
			Service().showPreviousView(
					isMeterAvailable() ? ActiveBookingMeterView.class : ActiveBookingView.class,
					PrepaidProgramsView.class);
			createPayment(PaymentType.CARDONE.toString(), null, bypassRules);

		} else if (mSelectedPrepaidType == null) {
			mSelectedPrepaidType = selectedPrepaid;

			Service().showPreviousView(
					isMeterAvailable() ? ActiveBookingMeterView.class : ActiveBookingView.class,
					PrepaidProgramsView.class);
			createPayment(PaymentType.PREPAIDCARD.toString(), null, bypassRules);
		} else {
			startTransaction(selectedPrepaid, false, false, null);
		}
	}

	private void startTransaction(final Type item, final boolean check, final boolean bypassRules, final TransactionResult prepaid)
	{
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
		if (result == null)
		{
			showMeterNotifier(false);
			savePrepaid(null);
			mSelectedPrepaidType = null;
			onBackPressed();

			return;
		}

		if(check)
		{
			// Prepaid card information
			showMeterNotifier(false);
			savePrepaid(result[0]);
		} else
		{					
			for(TransactionResult event : result)
			{
				mDefaultPassengers = Math.max(mDefaultPassengers, event.getPassengers());
				mTotalPaid += event.getPaidAmount();
			}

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
		mPriceInitialized.set(false);
		calculatePaymentDetail(new WeakObjectRunnable<ActiveBookingView, PaymentDetail>(this, callback)
		{
			@Override
			public void run(PaymentDetail data)
			{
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

	public void addTransaction(Transaction transaction)
	{
		mTransactions.add(transaction);

		if (transaction.isSuccesfull())
		{
			mTotalPaid += transaction.getAmout();
		}
	}

	private void ensurePaymentTypeSelectorEnabled()
	{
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

	static class PaymentCall
	{
		public PaymentCall(byte[] signature, String email, double tip, double surchage, double commisionpercentage, String ccNumber,
									int account_id, int accountcard_id, String cardName, String cardExpirationMonth, String cardExpirationYear, String ccv,
									String ccTrack2, long paymentDate,boolean sendMail, boolean bypassRules, boolean latePayment, int driverRating,String phone,ResponseRunnable<Payment> callback, Class<? extends belroNexBaseView> from)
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
		Class<? extends belroNexBaseView> from;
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
			clear();
			super.finalize();
		}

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
}
