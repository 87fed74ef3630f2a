package com.belroNex.Views;
import android.location.Location;
import android.widget.EditText;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.CalculatePayment;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Payment;
import com.belroNex.API.Entities.Transaction;
import com.belroNex.API.Entities.Type;
import com.belroNex.API.Entities.enums.RequireSignature;
import com.belroNex.API.PaymentType;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Meter.data.ExtraCharge;
import com.belroNex.Util.DistanceCalculator;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.MeterEventsQueue;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.PIM.belroNexPaymentData;
import com.belroNex.Util.PIM.belroNexPaymentRunnable;
import com.belroNex.Util.WeakPaymentTypeRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.mMath;
import com.belroNex.Widgets.PriceEditText;
import com.belroNex.domain.booking.model.BookingStatus;
import com.belroNex.domain.booking.model.BookingType;
import com.belroNex.domain.meter.PaymentCapture;
import com.belroNex.domain.payment.TransactionResult;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveBookingView extends belroNexBaseView
        implements IMeterListener, belroNexPaymentRunnable {

    private AtomicBoolean mIsCompleting = new AtomicBoolean(false);
    private AtomicBoolean mIsCompleted = new AtomicBoolean(false);

    final Semaphore mPaymentWait = new Semaphore(0);
    private TransactionResult mSavedTransaction;
    private FareCalculator mCalculator;
    private DistanceCalculator mDistanceCalculator;

    private List<Transaction> mTransactions = new ArrayList<>();

    private ActiveBookingNotificationMeterView mMeterNotifierView;
    private Booking mBooking = null;
    private String mComment = null;
    private EditText mVoucherText;
    private CalculatePayment mPaymentTotals = null;
    private PaymentCapture mPaymentCaptureData;

    private PriceEditText mTollEditText;
    private PriceEditText mFareEditText;

    private PriceEditText mExtrasEditText;
    private ExtraCharge[] mExtraCharges;
    private double mDetailedExtras;

    private PriceEditText mTipEditText;
    private EditText mPPLEditText;
    private EditText mAccountText;
    private EditText mAccountPINText;
    private PriceEditText mMileageEditText;
    private EditText mWaitingEditText;
    private boolean mInfoShowed = false;
    private EditText mEmailText;

    private int mLastpaymentId;
    private boolean mPayment;
    private boolean mDroppingOff;
    private int mDefaultPassengers;
    private boolean mEnsureFixedFareConnect;
    private Location mBookingPickupLocation;
    private Location mFirstBookingPickupLocation;
    private boolean mCurrentFreeAvailability;
    private String mChangedPaymentType;
    private int mETADelay = 60000;
    private int mETA;
    private short mCurrentView;
    private EditText mExtrasEditorText;
    private AtomicBoolean mAutoPOBClose = new AtomicBoolean(false);
    private AtomicBoolean mAutoPOBStopped = new AtomicBoolean(false);
    AtomicBoolean mPaymantSelector = new AtomicBoolean(false);

    public void showChoosePaymentTypeDialog(boolean bypassRules) {
        // A saved prepaid transaction skips the type dialog and goes straight to a prepaid card
        // payment.
        if (mSavedTransaction != null) {
            createPayment(PaymentType.PREPAIDCARD.getValue(), null, bypassRules);
        } else {
            // This is set before the dialog opens, so that setBooking leaves the meter view alone
            // while the driver is choosing. It is cleared only when a new booking arrives.
            mPaymantSelector.set(true);
            Service().showActiveBookingPaymentTypeView(isShowDigitalPayments(), allowSwitchAccount(), allowCardCash(), isDispatchCardPayment(), allowSmsLink(), new WeakPaymentTypeRunnable<ActiveBookingView>(this) {
                @Override
                public void run(PaymentType payType, String email) {
                    ((ActiveBookingView) mParent.get()).onPaymentTypeSelected(payType, email, bypassRules);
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
        // Prepaid opens the prepaid screen instead of creating a payment. Every other type creates
        // the payment at once, with the email from the dialog.
        if (payType.ordinal() == PaymentType.PREPAIDCARD.ordinal())
            Service().showPrepaid(false, bypassRules, true);
        else
            createPayment(payType.getValue(), email, bypassRules);
    }


    @Override
    public void payment(final belroNexPaymentData paymentData) {
        // A shared booking whose segment is below its segment count still has segments to go. The
        // payment closes only this segment, not the whole booking.
        if (PIMManager.getInstance() != null && mBooking != null && mBooking.isShared() && mBooking.getSharedSegments() > mBooking.getSegment()) {
            // The payment is ignored if the calculator is still running, or if there is neither a
            // meter payment nor a drop-off in progress.
            if (getDuplicatePaymentCommand() != false) return;
            // With no order ID from the terminal, a random UUID with its hyphens stripped (32 hex
            // characters) is used instead.
            final String orderID = (paymentData.OrderID != null && paymentData.OrderID.length() > 0) ? paymentData.OrderID : UUID.randomUUID().toString().replace("-", "");
            finishSharedSegment(mBooking.getSegment(), getPassengers(), orderID, paymentData.CardAuthCode, paymentData.CardNumber, paymentData.CardSchema, new WeakRunnable<ActiveBookingView>(this) {
                @Override
                public void run() {
                    if (belroNexMeterManager.getInstance() != null) {
                        belroNexMeterManager.getInstance().clearData();
                    }
                    if (PIMManager.getInstance() != null)
                        PIMManager.getInstance().clearData();

                    // When the booking is still ARRIVED after the segment closes, it goes back to
                    // madecontactInternal. Otherwise the payment takes the normal path.
                    if (BookingStatus.ARRIVED.name().equalsIgnoreCase(mBooking.getStatus())) {
                        ((ActiveBookingView) mParent.get()).madecontactInternal(0, 0, 0, true);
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
        // Terminal payment data is only acted on in the PAYMENT or VACANT meter states. In any
        // other state it is dropped.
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

    /**
     * This is true only when the terminal's auth code matches, ignoring case, one already recorded
     * in mTransactions. A null auth code never matches.
     */
    private boolean wasCardPayment(belroNexPaymentData paymentData) {
        if (com.belroNex.API.PaymentType == PaymentType.CARD) {
            for (Transaction trans : mTransactions) {
                if ((paymentData.CardAuthCode != null && paymentData.CardAuthCode.equalsIgnoreCase(trans.getAuthcode())))
                    return true;
            }
        }
        return false;
    }


    private void paymentLate(final belroNexPaymentData paymentData, boolean wasCardPayment) {
        // A late payment waits for a permit on mPaymentWait unless the booking is already
        // completed. An interrupt is only logged, and the late payment still goes ahead.
        if (!mIsCompleted.get())
            try {
                mPaymentWait.acquire(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        final JSONObject additional;
        int accountCardId = 0;
        int accountId = 0;
        // For a card payment not yet recorded, the auth code travels as extra JSON, with the
        // account IDs from the PIM. Both IDs stay 0 when there is no account.
        if (!wasCardPayment && com.belroNex.API.PaymentType == PaymentType.CARD) {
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


        // Only the tip and surcharge are sent, converted by mMath.toInt. The fare fields are sent
        // as 0, and the response is not used.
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

        // The active view is dismissed only if no booking is shown, or if the late payment belongs
        // to the shown booking.
        if (mBooking == null || mBooking.getPaymentId() == paymentData.PaymentID) {
            Service().ensureActiveNotVisible(null, mBooking != null ? mBooking.getID() : 0);
        }
    }

    private void paymentInternal(final belroNexPaymentData paymentData, boolean wasCardPayment) {
        // A forced summary is config value 1. A forced selector applies only to non-card payments.
        boolean isPaymentSummary = mBooking != null && mBooking.getConfig().getForcePaymentSummary() == 1;
        boolean isPaymentSelection = ClientConfig.getInstance().getForcePaymentSelector() && !(com.belroNex.API.PaymentType == PaymentType.CARD);


        // In both forced cases the terminal data is stored. Only the summary case goes on to make
        // the payment here.
        if (isPaymentSummary || isPaymentSelection) {
            setPaymentData(paymentData);
            if (isPaymentSummary) {
                makePaymentInternal(ClientConfig.getInstance().willMeterBypassRules());
            }
        } else {
            // Tip and surcharge go into the calculator before processPayment runs.
            mCalculator.setTip(paymentData.Tip);
            mCalculator.setSurcharge(paymentData.Surcharge);

            // A recorded card payment, a non-card payment or a shared booking takes the signature
            // overload. A new card payment sends its order ID, auth code and card details instead.
            if (wasCardPayment || com.belroNex.API.PaymentType != PaymentType.CARD || mBooking.isShared()) {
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

    /**
     * This is true while the meter is running, or when there is neither a meter payment nor a
     * drop-off. Callers treat true as "do not take this payment".
     */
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
        // The details view is not shown while a payment capture is under way.
        if (mCalculator == null || !mCalculator.isCapture())
            showView((short) 0);
    }

    /**
     * This handles both a new booking and a refresh of the current one. Only a new one resets the
     * form, the meter and the payment state.
     */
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

            // A changed payment type drops the driver's override. It forces the payment view back
            // to view 0 unless view 2 is already showing.
            if (mBooking.getPaymentType().compareToIgnoreCase(booking.getPaymentType()) != 0) {
                forcePaymentReload = mCurrentView != 2;
                mChangedPaymentType = null;
            }
        }

        mBooking = booking;

        // A payment type the driver picked is applied again on top of each refreshed booking until
        // it is cleared.
        if (mChangedPaymentType != null)
            mBooking.setPayment(mBooking.getPayment(), mChangedPaymentType, mBooking.getReferrerId());


        if (mBooking != null) {
            // An ID of 0 or less never counts as a new booking, so nothing is reset for it.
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
                // The ETA arrives in minutes and is kept in milliseconds: 5 becomes 300000.
                mETA = mBooking.getETA() * 60000;
                mETADelay = mETA % 60000;
                ensureETA(true);

                showView((short) 0);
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

                // Extras are built only for a non-fixed fare with the meter off and extras
                // configured. Each configured extra gets one ExtraCharge, sized by the shared
                // segments and passengers.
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
                // A plain reload keeps the current view, while a forced payment reload goes back
                // to view 0. The notice is shown again only when it is not empty and its text has
                // changed, ignoring case.
                showView(!forcePaymentReload ? mCurrentView : (short) 0);
                String currentNotice = getNotice();
                if (currentNotice.length() > 0 && prevNotice.compareToIgnoreCase(currentNotice) != 0)
                    showBookingNotice(currentNotice, 1000);
            }
            Service().AudioPrompt().setBooking(mBooking);
            // The pickup location is rebuilt on every call, and only for an approved address with
            // an ID above 0. The first pickup location is set only for pickup order 1 with
            // non-zero coordinates, and it is not cleared here.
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

            // The calculator starts when dropping off, when arrived, or for any pickup after the
            // first. StartJob runs only when this booking has no saved state and nothing else is
            // running or pending.
            if (mBooking.shouldStartEnabled() && mCalculator != null &&
                    (BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus()) || BookingStatus.ARRIVED.name().equalsIgnoreCase(mBooking.getStatus()) || mBooking.getPickupOrder() > 1)) {
                mCalculator.Start(mBooking);

                if (mCalculator != null && !mCalculator.hasState(mBooking.getID()) && !mCalculator.isStarted() && mBooking != null &&
                        (BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus()) || mBooking.getPickupOrder() > 1) &&
                        !mCalculator.isPOBWaitTimeStarted() && !mCalculator.getPayment()) {
                    mCalculator.StartJob();
                }

                // The street-job fixed fare is pushed to the meter only once, when the booking is
                // new.
                if (newBooking && isMeterStreetJobFixedFare()) {
                    belroNexMeterManager.getInstance().setFixedFare(mCalculator.getBooking().getPayment().getPrice());
                }
            }

            if (newBooking) {
                mCurrentFreeAvailability = false;
                freeButton();
            }


            // With the meter disabled, the distance calculator tracks the trip instead. It also
            // stops a running fare calculator if the booking says the meter should not start.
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

            // While the payment type dialog is open, the meter view is neither shown nor hidden.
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

            // When the payment view (2) is showing, it is filled again from the refreshed booking.
            if (mCurrentView == 2) {
                ensurePaymentCaptureData();
                populatePayment();
            }

            ensureFixedFare();

            ensureRequestingSignatureFromDevices();
        }
    }

    private boolean ensureRequestingSignatureFromDevices() {
        // A signature is requested only for an invoice account after POB that is not a prepaid
        // card. The meter device is tried before the PIM. The return is true only when a request
        // was sent.
        if (mBooking != null && mBooking.getAccount() != null && mBooking.isAfterPOB() && mBooking.isInvoicePayment() && !isPrepaidCardAccount()) {
            if (mCalculator != null && mCalculator.isMeterAvailable() && belroNexMeterManager.getInstance() != null && belroNexMeterManager.getInstance().supportsSignature() && !belroNexMeterManager.getInstance().isSignatureDisabled()) {
                // The signature is required unless the config says No.
                belroNexMeterManager.getInstance().requestSignature(mBooking.getAccount().getID(), mBooking.getAccount().getPersonalID(), mBooking.getPaymentType(), mBooking.getAccount().getFields(), mBooking != null ? (mBooking.getConfig().getRequireSignature() != RequireSignature.No) : false);
                return true;
            } else if (PIMManager.getInstance() != null && PIMManager.getInstance().supportsSignature() && !PIMManager.getInstance().isSignatureDisabled()) {
                PIMManager.getInstance().requestSignature(mBooking.getAccount().getID(), mBooking.getAccount().getPersonalID(), mBooking.getPaymentType(), mBooking.getAccount().getFields(), mBooking != null ? (mBooking.getConfig().getRequireSignature() != RequireSignature.No) : false);
                return true;
            }
        }
        return false;
    }

    /**
     * This runs ensureFixedFare once per time the flag is set. The flag is cleared either way.
     */
    private void ensureFixedFareConnect() {
        if (mEnsureFixedFareConnect)
            ensureFixedFare();

        mEnsureFixedFareConnect = false;
    }

    public void ensureFixedFare() {
        // While the booking is not completed, the booking price is pushed to the meter as its
        // fixed fare.
        if (mCalculator != null && mCalculator.isMeterHiredFixedFare() && !Service().isBookingCompeleted(mBooking)) {
            belroNexMeterManager.getInstance().setFixedFare(mBooking.getPayment().getPrice());
        }
    }



    /**
     * This needs both the DROPPINGOFF status and a request place of 1.
     */
    private boolean isAfterPOB() {
        return mBooking != null &&
                BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(mBooking.getStatus()) &&
                mBooking.getRequestPlace() == 1;
    }

}
