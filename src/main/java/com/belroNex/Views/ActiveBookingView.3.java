package com.belroNex.Views;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.PaymentType;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Meter.data.ExtraCharge;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.PIM.belroNexPaymentRunnable;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.PriceEditText;
import com.belroNex.domain.meter.PaymentCapture;
import java.util.HashMap;

public class ActiveBookingView extends belroNexBaseView implements IMeterListener, belroNexPaymentRunnable {
    private FareCalculator mCalculator;
    private Button mBackButton;
    private Button mReloadButton;
    belroNexActivity.ShowBookingForm mData;

    private Booking mBooking = null;
    private double mDetailedExtras;
    private ExtraCharge[] mExtraCharges;

    private int mETA;
    private LinearLayout mETAContainer;
    private EditText mETAText;

    private PriceEditText mFareEditText;
    private PriceEditText mTollEditText;
    private PriceEditText mTipEditText;
    private PriceEditText mMileageEditText;
    private EditText mWaitingEditText;
    private EditText mPPLEditText;
    private PriceEditText mExtrasEditText;
    private EditText mExtrasEditorText;
    private EditText mVoucherText;
    private CheckBox mVoucherCheckbox;
    private EditText mAccountText;
    private EditText mAccountPINText;
    private EditText mEmailText;
    private PaymentCapture mPaymentCaptureData;
    private Button mPaymentNextButton;
    private Booking mSwitchAccountBookingData;

    /**
     * Shows the hint label only while its field has text. A field with no hint label is tolerated.
     */
    private static class HintTextChangedListener implements TextWatcher {
        private final TextView mHintView;

        public HintTextChangedListener(TextView hint) {
            super();
            mHintView = hint;
        }

        public void afterTextChanged(Editable s) {
            if (mHintView != null) {
                mHintView.setVisibility((s.length() > 0) ? View.VISIBLE : View.INVISIBLE);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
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
     * The listener is kept in the field's tag so clearHint can remove that same instance later.
     * Nothing else may overwrite this tag, or the cast in clearHint throws ClassCastException.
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
     * Skips fields that were never bound.
     */
    private void clearHint(EditText field) {
        if (field == null)
            return;
        field.removeTextChangedListener((HintTextChangedListener) field.getTag());
    }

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
     * mData is cleared after use, so a second tap without a new showReload only hides the button.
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
     * With no calculator this is false.
     */
    private boolean isMeterFixedFareBeforePOB() {
        return (mCalculator != null) && mCalculator.isMeterFixedFareBeforePOB();
    }

    /**
     * With no calculator this is false.
     */
    private boolean isMeterStreetJobFixedFare() {
        return (mCalculator != null) && mCalculator.isMeterStreetJobFixedFare();
    }

    private void openExtrasEditor() {
        hideKeybord();
        // The editor opens only when there are configured extra charges. Its result is applied
        // through updateExtras.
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
     * The passenger count is raised to at least 1, so 0 or a negative count is applied as 1.
     */
    private void updateExtrasPassengers(int segment, int passengers) {
        int p = Math.max(1, passengers);
        if ((mExtraCharges != null) && (mExtraCharges.length > 0)) {
            for (int i = 0; i < mExtraCharges.length; i++)
                mExtraCharges[i].setPassengers(segment, p);
        }
        // Passing mExtraCharges to itself copies each charge's segment data onto itself. Its
        // effect is to recompute the total and notify the meter and PIM.
        updateExtras(mExtraCharges);
        if (mCalculator != null) {
            mCalculator.updateExtrasPassengers(segment, p);
            mCalculator.updateExtras(mCalculator.getExtrasList(), false);
        }
    }

    /**
     * changes is matched to mExtraCharges by index and must not be longer than it. The total
     * covers only the booking's current segment and is shown with two decimals, so 3.5 becomes
     * "3.50".
     */
    private void updateExtras(ExtraCharge[] changes) {
        if ((mExtraCharges != null) && (mExtraCharges.length > 0) && (changes != null) && (changes.length > 0)) {
            for (int i = 0; i < changes.length; i++)
                mExtraCharges[i].setSegmentsData(changes[i].getSegmentsData());
        }
        double _extras = 0.0f;
        if ((mExtraCharges != null) && (mExtraCharges.length > 0))
            for (ExtraCharge c : mExtraCharges)
                _extras += c.getValue(mBooking.getSegment());
        mDetailedExtras = _extras;
        mExtrasEditorText.setText(String.format("%1$.2f", _extras));
        // The meter hears about extras only in the HIRED, POB, PAYMENT and PAUSED states. The PIM
        // manager below is told whenever it exists.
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

    /**
     * An empty field means 5 minutes, and non-numeric text throws NumberFormatException. mETA is
     * updated only after the server accepts the value.
     */
    @SuppressWarnings("unchecked")
    protected void saveETA() {
        final Booking data = mBooking;
        if (data == null)
            return;
        String except_word = mETAText.getText().toString().trim();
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
                            // The ETA is kept in milliseconds, so 5 minutes becomes 300000.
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
        // Integer division drops partial minutes, so 90000 ms shows as 1.
        mETAText.setText(String.valueOf(this.mETA / 60000));
    }

    /**
     * The buttons stay disabled from here until validation ends, which stops a second tap from
     * submitting twice. Every later path must either re-enable them or move on to payment.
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

    @SuppressWarnings("unchecked")
    private void paymentNextValidated(boolean result, final boolean extraRules) {
        Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this) {
            @Override
            public void run() {
                if (!result) {
                    getCapturedValues();
                    if (isAccountCapture()) {
                        String account = mAccountText.getText().toString().trim();
                        String pin = null;
                        if (mustCapturePIN()) {
                            pin = mAccountPINText.getText().toString().trim();
                            // An empty PIN stops the switch and re-enables the buttons so the
                            // driver can correct it.
                            if ((pin == null) || (pin.length() == 0)) {
                                mAccountPINText.setError(Service().getString(R.string.active_booking_payment_account_pin_error));
                                enablePaymentButtons(true);
                                return;
                            }
                        }
                        // The account switch runs in two rounds. While mSwitchAccountBookingData
                        // is null the call is sent with a true flag and its reply is stored. The
                        // next call sends false along with the filled-in account fields.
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
     * Does nothing without capture data. Empty waiting or passenger fields are stored as 0, and
     * non-numeric text throws NumberFormatException. Empty voucher, account and email fields are
     * stored as null.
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
        mPaymentCaptureData.setWaiting(mBooking.getSegment(), (v != null) && (v.length() > 0) ? Integer.parseInt(v) : Integer.valueOf(0).intValue());
        v = mPPLEditText.getText().toString();
        mPaymentCaptureData.setPassengers(mBooking.getSegment(), (v != null) && (v.length() > 0) ? Integer.parseInt(v) : Integer.valueOf(0).intValue());
        // When no passenger count was captured, extras are priced for 1 passenger.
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
     * Back is enabled only when there is no meter, or when the booking is not prepaid and the
     * forced payment type selector is shown.
     */
    private void enablePaymentButtons(boolean isEnabled) {
        mPaymentNextButton.setEnabled(isEnabled);
        mBackButton.setEnabled(isEnabled && ((mCalculator == null) || !mCalculator.isMeterAvailable()
                || ((mBooking != null) && !mBooking.getPaymentPrepaid() &&
                ClientConfig.getInstance().getForcePaymentSelector() && shouldShowPaymentTypeSelector())));
    }

    /**
     * On the first successful reply the switched booking is stored and the form is redrawn so its
     * account fields can be filled in. Later replies go to field validation. A failure shows the
     * error and re-enables the buttons so the driver can retry.
     */
    private void convertAccountResponse(APIResponse<Booking> response, final boolean extraRules) {
        if ((response != null) && response.succeded()) {
            if (mSwitchAccountBookingData == null) {
                mSwitchAccountBookingData = response.getResponse();
                updateAccountFields();
            } else {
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
     * A true reload redraws the fields again and stays in the switch flow. A false reload
     * refreshes the booking and then continues the payment.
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
                        // Field values are matched by key, so keys missing from the refreshed
                        // booking are dropped. If the refreshed booking repeats a key, the last
                        // field with that key receives the value.
                        HashMap<String, AccountField> fields = new HashMap<String, AccountField>();
                        for (AccountField f : mBooking.getAccount().getFields())
                            fields.put(f.getKey(), f);
                        for (AccountField f : mSwitchAccountBookingData.getAccount().getFields()) {
                            if (fields.containsKey(f.getKey())) {
                                fields.get(f.getKey()).setVaue(f.getValue());
                            }
                        }
                    }
                    // Clearing this makes the next account switch start again from the first
                    // round.
                    mSwitchAccountBookingData = null;
                    mParent.get().paymentNextInternal(extraRules);
                }
            });
        }
    }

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
     * Blanks every field the active configuration does not capture, so a value left from another
     * payment type is not sent. Card settings apply to card payments when a card is configured and
     * to SMS link payments when allowed; otherwise the booking's own config applies.
     */
    private void clearFields() {
        boolean hasCard = ((mBooking.getCurrentPaymentType().equalsIgnoreCase(PaymentType.CARD.getValue()) && ClientConfig.getInstance().hasAnyCard()) ||
                (mBooking.getCurrentPaymentType().equalsIgnoreCase(PaymentType.SMSLINK.getValue()) && allowSmsLink()));
        boolean createVoucher = (hasCard ? (ClientConfig.getInstance().getCard().getBooking().getPaymentVoucher() == 2)
                : (getConfig().getPaymentVoucher() == 2));
        // The voucher text keeps its value only when the voucher setting is 2, and the checkbox
        // only when it is 1.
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
        // Waiting, extras and mileage are typed in by hand only when the meter is off or there is
        // no calculator.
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
        // When the config lists itemised extras, the free-typed extras field is cleared, because
        // extras are then edited as a list.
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
        // Copies the blanked fields into the capture data so it matches the form.
        getCapturedValues();
    }

    /**
     * Only one branch runs. With no payment yet, one is created and makePayment follows in its
     * callback. With a controllable meter, only the meter state changes here. Otherwise payment is
     * made directly.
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

    public void free() {
        Service().API().free(0, new WeakResponseRunnable<Driver, ActiveBookingView>(ActiveBookingView.this) {

            @Override
            public void run(APIResponse<Driver> response) {
                if ((response != null) && response.succeded()) {
                    if ((mParent.get().mBooking != null) && (mParent.get().mBooking.getData() != null)) {
                        // Turns a reason of 4 into 1; any other reason becomes 4.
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
}
