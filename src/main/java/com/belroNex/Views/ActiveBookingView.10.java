package com.belroNex.Views;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.CalculatePayment;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.HideValues;
import com.belroNex.API.Entities.PaymentData;
import com.belroNex.API.Entities.enums.DiscountType;
import com.belroNex.API.Entities.enums.DisplayType;
import com.belroNex.API.Entities.enums.PhoneNumberDisplay;
import com.belroNex.API.Entities.enums.RequireDriverSignature;
import com.belroNex.API.Entities.enums.RequireSignature;
import com.belroNex.API.PaymentType;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.PIM.belroNexPaymentRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.domain.booking.model.BookingStatus;

/**
 * Screen for the booking in progress: instructions, booking details and payment totals. The main
 * button's text and colours follow the booking status.
 */
public class ActiveBookingView extends belroNexBaseView implements IMeterListener, belroNexPaymentRunnable
{
    private Button mMadeContactJobCompleteButton;
    private Button mTotalCreditcardButton;
    private Button mTotalSignatureButton;
    
    // taximeter
    private FareCalculator mCalculator;

    // Booking data
    private Booking             mBooking = null;
    private CalculatePayment    mPaymentTotals = null;
    private boolean             mInfoShowed = false;

    private TableLayout mInstructionsValues;
    private RelativeLayout mDetailsContainer;
    private TableLayout mDetailsValues;

    private TableLayout mTotalValues;

    private short mCurrentView;

    private LayoutInflater mInflater;
    
    private Button mEtaButton;
    private Button mFreeButton;
    
    private boolean mPayment;

    /**
     * Each row has its own null checks, so missing data drops only that row. With no booking the
     * table is left empty.
     */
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

        // An empty payment notice is treated like a missing one.
        if (mBooking != null && mBooking.getPaymentNotice() != null
                && mBooking.getPaymentNotice().length() > 0)
            addInstructionRowFlat(mInstructionsValues, R.string.active_booking_instructions_payment_notice, mBooking.getPaymentNotice());
    }
    
    /**
     * Inflated with no parent so the row takes its layout from the table when added. The font is
     * applied to the row and all its children.
     */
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

    /**
     * Same as addTotalRow but uses the total layout, which has no label.
     */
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

        // These steps run before the totals rows are built, even when mPaymentTotals is still
        // null.
        if (mBooking.getMeterEnabled() && mCalculator != null)
        {
            showMeterNotifier(true);

            Service().setDisableShowMeterTimer(true);

            Service().showBookingFormDetails();

            mDetailsContainer.setVisibility(View.GONE);

            // Metered bookings with a calculator switch straight to view 3 and hide the details
            // panel before the totals are filled in.
            mCurrentView = 3;
        }

        // Clear all rows
        mTotalValues.removeAllViews();

        // Add rows
        if (mPaymentTotals != null)
        {
            for (PaymentData entry : mPaymentTotals.getData())
            {
                // Entries missing a label or a value are skipped, not shown blank.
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
        // Invoice bookings get the signature button, all others the card button. Both are hidden
        // first, so only one is ever visible.
        if (mBooking.isInvoicePayment())
        {
            // When neither the customer nor the driver must sign, the button reads as a plain
            // proceed step.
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

    /**
     * A null value turns its label into "". The label view then stays visible but empty, while the
     * value view is hidden.
     */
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
            // Spannable values carry the tel: link built in populateDetails. The movement method
            // is what makes that link respond to taps.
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

    /**
     * Puts the button back to the made-contact look. The ETA button is offered only when the
     * client config enables ETA.
     */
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

    /**
     * The view changes are done inside the runnable handed to runOnUiThread, so this may be called
     * from any thread. The runnable reaches this view through mParent.
     */
    public void setCompleteButtonText()
    {
        Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(this) {
            @Override
            public void run() {
                mParent.get().setCompleteButtonTextInternal();
            }
        });
    }

    
    /**
     * Only changes the button after ENROUTE and ARRIVED. In those two states the arrived and
     * made-contact look set by populateDetails is kept. Does nothing when there is no booking.
     */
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
    
    
    
    /**
     * Metered bookings take the payment flag from the calculator. Other bookings use mPayment. A
     * metered booking with no calculator counts as not a payment. mBooking must be non-null here.
     */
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
            // Uses the last GPS fix known, which may be stale.
            updateFreeButton(Service().GPS().getLastLocation());
            freeButton();
        }

        // Clear all rows
        mDetailsValues.removeAllViews();

        // Add rows
        String paymentType = getContext().getString(R.string.active_booking_payment_type_cash);
        // Invoice is checked before card. A null payment type, or one that is neither invoice nor
        // card, shows as cash.
        if (mBooking.getCurrentPaymentType() != null && mBooking.isInvoicePayment())
            paymentType = getContext().getString(R.string.active_booking_payment_type_invoice);
        else if (mBooking.getCurrentPaymentType() != null && mBooking.getCurrentPaymentType().compareToIgnoreCase(PaymentType.CARD.getValue()) == 0)
            paymentType = getContext().getString(R.string.active_booking_payment_type_card);
        // Prebooked jobs show "*" before the pickup time, e.g. "*" + "14:30" gives "*14:30". ASAP
        // jobs show the time only when AsapTimes is on, otherwise the ASAP text.
        addDetailsRowDouble(
                mDetailsValues, 
                R.string.active_booking_details_time,
                (mBooking.getPrebooked() || ClientConfig.getInstance().getAsapTimes() == true) ? ((mBooking.getPrebooked() ? "*" : "") + mBooking.getPickupDateFormatted()) 
                        : Service().getString(R.string.active_booking_details_time_asap),
                R.string.active_booking_details_type,
                paymentType);

        // Don't add rows for anything which isn't needed
        String userName = "";
        // Defaults to "" so the name row is always added, even without a user.
        if (mBooking.getUser() != null && mBooking.getUser().getName() != null)
            userName = mBooking.getUser().getName();
        // The client column appears only when the account has a name. Otherwise a single name row
        // is used.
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
                // The tel: span makes the number dialable. The colour span keeps it in the theme's
                // value colour instead of the default link colour.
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
        // Mileage display types never show a fare. Otherwise the hide setting applies: none always
        // shows, until_pob shows only after POB, any other value hides it.
        if (mBooking.getConfig().getDisplayType() != DisplayType.Mileage && mBooking.getConfig().getDisplayType() != DisplayType.MileageAndPriceOnComplete &&
                (hideFare == HideValues.none || (hideFare == HideValues.until_pob && mBooking.isAfterPOB())))
        {
            // Label priority: prepaid over everything, then metered when not fixed, then fixed
            // amount, else estimate. A fixed metered job reads "amount".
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
        // Same hide rules as the fare, but there is no display-type condition.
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
}
