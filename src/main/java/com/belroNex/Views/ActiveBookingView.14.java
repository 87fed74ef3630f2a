package com.belroNex.Views;
import android.location.Location;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.CalculatePayment;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Payment;
import com.belroNex.API.Entities.Type;
import com.belroNex.API.PaymentType;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Data.belroNexDatabase;
import com.belroNex.Meter.data.ExtraCharge;
import com.belroNex.Util.CyclicTransitionDrawable;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.LocationUtils;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.MeterEventsQueue;
import com.belroNex.Util.Meter.PanicType;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.PIM.belroNexPaymentData;
import com.belroNex.Util.PIM.belroNexPaymentRunnable;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.PriceEditText;
import com.belroNex.domain.booking.model.BookingStatus;
import com.belroNex.domain.booking.model.BookingType;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page which holds the booking details.
 */
public class ActiveBookingView extends belroNexBaseView implements IMeterListener, belroNexPaymentRunnable
{
    private PanicUseCase mPanicUsecase;

    private Button mMadeContactJobCompleteButton;
    private Button mSwitchPaymentButton;

    private belroNexPaymentData mPaymentData;
    /**
     * Both flags are checked in processLatePayment, so that a meter payment arriving while the job
     * is completing or after it has completed goes down the late-payment path.
     */
    private AtomicBoolean mIsCompleting = new AtomicBoolean(false);
    private AtomicBoolean mIsCompleted = new AtomicBoolean(false);

    private boolean mEnsureFixedFareConnect;

    private String mChangedPaymentType;
    private int mLastpaymentId;

    /**
     * Starts with zero permits, so the first acquire in processLatePayment blocks until a permit
     * is released.
     */
    final Semaphore mPaymentWait = new Semaphore(0);

    public boolean isMeterAvailable() {
    	return mCalculator != null && mCalculator.isAvailable();
    }

    /**
     * Goes back to the meter view when a calculator is available, otherwise to this view.
     */
    public void backToActive() {
        Service().showPreviousView(
                isMeterAvailable() ? ActiveBookingMeterView.class : ActiveBookingView.class,
                BaseMessageAddView.class);
    }

    /** Current status. */
    private Booking mBooking = null;
    /** The comment. */
    private String mComment = null;

    /** Current view. */
    private short mCurrentView;

    /** Totals. */
    private CalculatePayment mPaymentTotals = null;

//-------------------------------------------------

    private Button mPaymentNextButton;

    private Button mBackButton;
    private Button mBackTotalButton;

    private Button mSaveButton;

    private Button mFreeButton;
    private Button mEtaButton;
    private Button mOptionsButton;
    private Button mInfoButton;
    private Button mInstructionsButton;
    private Button mCancelButton;


    private ImageButton mMinusWaittimeButton;
    private ImageButton mPlusWaittimeButton;

    private PriceEditText mFareEditText;
    private PriceEditText mExtrasEditText;
    private EditText mExtrasEditorText;
    private PriceEditText mTollEditText;
    private PriceEditText mTipEditText;
    private EditText mPPLEditText;
    private EditText mWaitingEditText;
    private EditText mAccountText;
    private EditText mAccountPINText;
    private EditText mVoucherText;
    private CheckBox mVoucherCheckbox;
    private PriceEditText mMileageEditText;
    private EditText mEmailText;
    private EditText mETAText;

    private LinearLayout mFareEditTextBox;
    private LinearLayout mExtrasEditTextBox;
    private LinearLayout mTollEditTextBox;
    private LinearLayout mTipEditTextBox;
    private LinearLayout mPPLEditTextBox;
    private LinearLayout mWaitingEditTextBox;
    private LinearLayout mAccountTextBox;
    private LinearLayout mAccountPINTextBox;
    private LinearLayout mVoucherTextBox;
    private LinearLayout mVoucherCheckboxBox;
    private LinearLayout mMileageBox;
    private LinearLayout mEmailEditTextBox;

    private Button mTotalCreditcardButton;
    private Button mTotalSignatureButton;

    private RelativeLayout mDetailsContainer;
    private LinearLayout mInstructionsContainer;
    private LinearLayout mPaymentContainer;
    private LinearLayout mTotalContainer;
    private LinearLayout mETAContainer;

    private TableLayout mInstructionsValues;
    private TableLayout mDetailsValues;
    private TableLayout mTotalValues;

    private CyclicTransitionDrawable mPOBDrawable;
    private CyclicTransitionDrawable mInfoDrawable;
    private CyclicTransitionDrawable mETADrawable;


    private LayoutInflater mInflater;

    private ActiveBookingNotificationMeterView  mMeterNotifierView;

    private FareCalculator mCalculator;
    
    // Detail
//-------------------------------------------------

    private Handler mETAHandler;
    private ETASoundThread mETAThread;
    /**
     * Holds the view weakly, so a pending ETA event does not keep it alive.
     */
    private Runnable mETAEvent = new WeakRunnable<ActiveBookingView>(this) {
		@Override
		public void run() {
			mParent.get().etaRunnable();
		}
    };    
    
    /**
     * Forced STC ignores location: availability just follows whether the status is DROPPINGOFF. It
     * is handled before the null check, so it works without a GPS fix.
     */
    protected void updateFreeButton(Location location) {
    	
    	if (mBooking != null && mBooking.getForceSTC()) {
    		mCurrentFreeAvailability = BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus());
    		freeButton();
    		return;
    	}
    	
    	if (location == null)
    		return;
    	
        // A destination needs a positive latitude and a valid current fix before distance is
        // checked.
        if (mBooking != null && mBooking.getData() != null && LocationUtils.isValidLocation(location) && mBooking.getData().getDestinationLatitude() > 0.0 && (mBooking.getData().getDestinationLongitude() != 0.0 || mBooking.getData().getDestinationLatitude() != 0)) {  	
			if (BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus())) {
				Location STCLocation = new Location("Belronex destination STC");
				STCLocation.setLatitude(mBooking.getData().getDestinationLatitude());
				STCLocation.setLongitude(mBooking.getData().getDestinationLongitude());
				
				boolean currentSTCAvailability = false;
				// distanceTo gives metres, so getSTCDistance is compared as a radius in metres.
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

    /**
     * Assumes mBooking and its data are not null. Bidding needs STC available, the config flag on
     * and the reason equal to 4.
     */
    public boolean allowBids() {
        return mCurrentFreeAvailability && ClientConfig.getInstance().getEnabledSTCBiding() &&
                mBooking.getData().getReason() == 4;
    }
    
    /**
     * Values not given are passed as 0.
     */
    public void madecontact(boolean byClick)
    {
    	madecontact(0, 0, 0, byClick);
    }

    @Override
    public void statusChanged(belroNexMeterConnectionStatus status) {
        // Set on connection and never cleared here.
        if (status == belroNexMeterConnectionStatus.CONNECTED) {
            mEnsureFixedFareConnect = true;
        }
        enableCompleteButton(getMadeContactEnabled());
    }

    /**
     * The late-payment check must run first, so data for an earlier trip never completes the
     * current booking.
     */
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

    /**
     * Returns true when the meter data was consumed here, so meterPayment must not apply it to the
     * current booking. This happens with no booking, during or after completion, for a repeat of
     * the last payment id, or for a trip whose payment id differs from the booking's.
     */
    private boolean processLatePayment(belroNexMeterData data) {
        int tripId = getExternalTripId(data);

        if (mBooking == null || mIsCompleting.get() || mIsCompleted.get()
                || (mLastpaymentId != 0 && mLastpaymentId == tripId)
                || (mBooking != null && tripId > 0 && mBooking.getPaymentId() != tripId)) {

            // Block until mPaymentWait is released for the current payment
            if (!mIsCompleted.get() && (tripId == 0
                    || (mBooking != null && tripId > 0 && mBooking.getPaymentId() == tripId))) {
                // Blocks the calling thread on mPaymentWait, but only before completion and when
                // the trip id is unknown (0) or matches the current booking. An interrupt is only
                // printed, and processing continues.
                try {
                    mPaymentWait.acquire(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Data without an ExternalTripId is charged against the last payment id.
            if (tripId == 0) {
                tripId = mLastpaymentId;
            }

            // With no trip id to attach the payment to, nothing is sent to the API. The meter
            // event queue is released so the flow does not stop here.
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

            // The surcharge, tip and auth code are sent as JSON only for card payments. For any
            // other type the info argument is null.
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

                            // For late payments the queue is released only once the API has
                            // answered, not when the request is sent.
                            if (MeterEventsQueue.getInstance() != null) {
                                MeterEventsQueue.getInstance().release();
                            }
                        }
                    });

            // The signature goes out under the same trip id, without waiting for the payment
            // response.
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

        // When the payment selector is forced, non-card payments stop here. The data is kept and
        // the driver picks the type in the payment view.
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

            // Meter amounts are divided by 100, so a Tip of 250 is passed as 2.5.
            processPayment(null, data.Tip / 100.0f, data.Surcharge / 100.0f, data.Commission / 100.0f,
                    data.CardNumber, accountId, accountCardId, null, data.CardExpiryMonth,
                    data.CardExpiryYear, null, infoJSON.toString(), 0L, false, true,
                    data.DriverRating, null);

        } else {
            // Non-card payments use the account flow only when the booking's payment type is
            // INVOICE. Any other type is treated as cash.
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

    /**
     * Only the payment type and card fields are copied. Amounts stay in the meter data.
     */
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
        // Runs on every state change, before the finish check.
        ensureFixedFareConnect();

        // The booking is finished from here only when it uses the meter, no calculator holds a
        // booking, and the meter has left the HIRED state.
        if ((mCalculator == null || mCalculator.getBooking() == null)
                && mBooking != null && mBooking.isMeterUsed()
                && state != belroNexMeterState.HIRED) {
            finishBooking(ClientConfig.getInstance().willMeterBypassRules(), false);
        }
    }

    /**
     * && binds tighter than ||. The result is non-empty referrals AND (a cash street job OR a
     * forced payment selector).
     */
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
		// Payment buttons are re-enabled only when mCurrentView is 2.
		if (mCurrentView == 2)
		    enablePaymentButtons(true);
		super.front();
	}

	/* (non-Javadoc)
	 * @see com.belroNex.Views.belroNexBaseView#back()
	 */
	@Override
	public void back() {
		// GPS updates are taken only while this view is in front. front() adds the listener and
		// back() removes it.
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

		// The listener is removed only when the GPS service still exists, but it is always
		// cleared.
		if (mGPSRunnable != null) {
			if (Service().GPS() != null)
	    		Service().GPS().removeActionListner(mGPSRunnable);
			mGPSRunnable.clear();
		}
		mGPSRunnable = null;
		// Unregisters from meter callbacks before the base teardown.
		belroNexMeterManager.removeListener(this);

    	// Called last, after every field this class owns has been released.
    	super.onDestroy();

    }

    /** Whether STC (free) is currently available. */
    private boolean mCurrentFreeAvailability;

    private GPSRunnable mGPSRunnable = new GPSRunnable(this);

    /** Handler */
    private Handler mGPSHandler;

    private double mDetailedExtras;
    private ExtraCharge[] mExtraCharges;

    private Type mSelectedPrepaidType;

    /**
     * A meter-enabled booking with a calculator takes its extras from the calculator. Otherwise
     * the stored extras count only when extra charges exist, and the result is 0 with no booking.
     */
    public double getDetailedExtras() {
        if (mBooking == null)
            return 0;

        boolean isCustomFare = mBooking.getMeterEnabled() && mCalculator != null;
        return isCustomFare ? mCalculator.getDetailedExtras() :
                ((mExtraCharges != null && mExtraCharges.length > 0) ? mDetailedExtras : 0);

    }

    /**
     * Returns 0 when there is no booking or no config.
     */
    public double getSurcharges() {
        if (mBooking == null
                || mBooking.getConfig() == null)
            return 0;

        return mBooking.getConfig().getSurcharges();
    }

    /**
     * True when the current payment type was switched to INVOICE from a booking not made as
     * INVOICE.
     */
    private boolean isAccountCapture() {
        return mBooking != null && PaymentType.INVOICE.getValue().equalsIgnoreCase(mBooking.getCurrentPaymentType())
                && !PaymentType.INVOICE.getValue().equalsIgnoreCase(mBooking.getPaymentType());
    }

//--------------------------------------------------------

    public void showPrepaid(final boolean check, final boolean bypassRules, boolean showFullList) {

        // A prepaid-card account skips the program list, and its personal ID becomes the account
        // ref.
        if (isPrepaidCardAccount()) {
            Type selectedPrepaid = new Type();
            selectedPrepaid.setAccountRef(mBooking.getAccount().getPersonalID());
            startTransaction(selectedPrepaid, check, false, null);
        } else {
            Service().showPrepaidProgramsView(showFullList, new WeakObjectRunnable<ActiveBookingView, Type>(this) {
                @Override
                public void run(Type selectedPrepaid) {
                    // When check is set, the selection starts a transaction directly instead of
                    // going through selectedPrepaid.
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
        // No selection falls back to the normal payment.
        if (selectedPrepaid == null) {
            makePayment(bypassRules);

        } else if (selectedPrepaid.getAccountRef().equalsIgnoreCase(PaymentType.CARDONE.getValue())) {
            // Returns to the active view before creating the payment, replacing the prepaid list.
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
}
