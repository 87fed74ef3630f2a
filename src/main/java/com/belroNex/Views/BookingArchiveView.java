/*
 * Shows one archived booking read-only. onInitialize inflates the layout and caches each field and
 * row, and setBooking then fills them from a BookingArchive, so setBooking must only be called
 * after onInitialize. Optional rows appear only when their data is present, or when ClientConfig
 * enables the history extras. onDestroy drops view references and detaches the back button
 * listener before the base class teardown.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.belroNex.API.Entities.BookingArchive;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.PaymentType;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Widgets.WeakOnClickListener;

import java.text.DateFormat;
import java.util.Date;

public class BookingArchiveView extends belroNexBaseView {

	private Button mBackButton;
	private TextView mBookingNoTextView;
	private TextView mFromTextView;
	private TextView mToTextView;
	private TextView mPickupDateTextView;
	private TextView mDropTimeTextView;
	private TextView mPaymentTypeTextView;
	private TextView mCostTextView;
	private TextView mExtrasTextView;
	private TextView mTollTextView;
	private TextView mTipTextView;
	private TextView mNoteTextView;
	private TextView mDriverCollectTextView;
	private TextView mAccountTextView;
	private TextView mAuthcodeTextView;
	private TextView mVehicleRefTextView;
	private TextView mVehiclePlateTextView;
	private TextView mDriverRefTextView;
	private TextView mPassengersTextView;
	private TextView mCompanyTextView;
	private TableRow mDriverCollectRow;
	private TableRow mAccountRow;
	private TableRow mAuthcodeRow;
	private TableRow mCompanyRow;
	private TableRow mVehicleRefRow;
	private TableRow mVehiclePlateRow;
	private TableRow mDriverRefRow;
	private TableRow mPassengersRow;
	private TextView mTripStartTextView;
	private TableRow mTripStartRow;
	private TextView mTripEndTextView;
	private TableRow mTripEndRow;
	private TextView mReferrerNameTextView;
	private TableRow mReferrerNameRow;
	
	public BookingArchiveView(Context context, belroNexActivity service) {
		super(context, service);
	}

	@Override
	public void onInitialize() {
		// The layout must be set first, because the findViewById lookups below search the content
		// it inflates and would otherwise find nothing.
		setContentView(R.layout.bookingarchive);
		
		mBookingNoTextView = (TextView)findViewById(R.id.bookingarchive_number);
		mFromTextView = (TextView)findViewById(R.id.bookingarchive_from);
		mToTextView = (TextView)findViewById(R.id.bookingarchive_to);
		mPickupDateTextView = (TextView)findViewById(R.id.bookingarchive_pickup_date);
		mDropTimeTextView = (TextView)findViewById(R.id.bookingarchive_drop_time);
		mPaymentTypeTextView = (TextView)findViewById(R.id.bookingarchive_payment_type);
		mCostTextView = (TextView)findViewById(R.id.bookingarchive_cost);
		mExtrasTextView = (TextView)findViewById(R.id.bookingarchive_extras);
		mTollTextView = (TextView)findViewById(R.id.bookingarchive_toll);
		mTipTextView = (TextView)findViewById(R.id.bookingarchive_tip);
		mNoteTextView = (TextView)findViewById(R.id.bookingarchive_note);
		mDriverCollectTextView = (TextView)findViewById(R.id.bookingarchive_collects);
		mAccountTextView = (TextView)findViewById(R.id.bookingarchive_account);
		mAuthcodeTextView = (TextView)findViewById(R.id.bookingarchive_authcode);
		mDriverCollectRow = (TableRow)findViewById(R.id.bookingarchive_collects_row);
		mAccountRow = (TableRow)findViewById(R.id.bookingarchive_account_row);
		mAuthcodeRow = (TableRow)findViewById(R.id.bookingarchive_authcode_row);
		mCompanyRow = (TableRow)findViewById(R.id.bookingarchive_company_row);
		mCompanyTextView = (TextView)findViewById(R.id.bookingarchive_company);
		mVehicleRefRow = (TableRow)findViewById(R.id.bookingarchive_vehicle_ref_row);
		mVehicleRefTextView = (TextView)findViewById(R.id.bookingarchive_vehicle_ref);
		mVehiclePlateRow = (TableRow)findViewById(R.id.bookingarchive_vehicle_plate_row);
		mVehiclePlateTextView = (TextView)findViewById(R.id.bookingarchive_vehicle_plate);
		mDriverRefRow = (TableRow)findViewById(R.id.bookingarchive_driver_ref_row);
		mDriverRefTextView = (TextView)findViewById(R.id.bookingarchive_driver_ref);
		mPassengersRow = (TableRow)findViewById(R.id.bookingarchive_passengers_row);
		mPassengersTextView = (TextView)findViewById(R.id.bookingarchive_passengers);
		mTripStartRow = (TableRow)findViewById(R.id.bookingarchive_trip_start_row);
		mTripStartTextView = (TextView)findViewById(R.id.bookingarchive_trip_start);
		mTripEndRow = (TableRow)findViewById(R.id.bookingarchive_trip_end_row);
		mTripEndTextView = (TextView)findViewById(R.id.bookingarchive_trip_end);
		mReferrerNameRow = (TableRow)findViewById(R.id.bookingarchive_referrer_name_row);
		mReferrerNameTextView = (TextView)findViewById(R.id.bookingarchive_referrer_name);
		
		mBackButton = (Button)findView(R.id.bookingarchive_back_button);
		// The listener reaches this view through View() and routes the button to the same handling
		// as the system back key.
		mBackButton.setOnClickListener(new WeakOnClickListener<BookingArchiveView>(this) {
			@Override
			public void onClick(View view) {
				View().onBackPressed();
			}});
	}
	
	/**
	 * Overridden only to call the base behaviour, so back here behaves exactly as in
	 * belroNexBaseView.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Clears the main text fields and hides every optional row before filling anything. This keeps
	 * a reused view from showing values left over from a previously shown booking. A null booking
	 * leaves the screen blank with all optional rows hidden.
	 */
	public void setBooking(BookingArchive booking) {
		mBookingNoTextView.setText("");
		mFromTextView.setText("");
		mToTextView.setText("");
		mPickupDateTextView.setText("");
		mDropTimeTextView.setText("");
		mPaymentTypeTextView.setText("");
		mCostTextView.setText("");
		mExtrasTextView.setText("");
		mTollTextView.setText("");
		mTipTextView.setText("");
		mNoteTextView.setText("");
		mDriverCollectTextView.setText("");
		mCompanyTextView.setText("");
		mAccountTextView.setText("");
		mAuthcodeTextView.setText("");
		mTripEndTextView.setText("");
		mTripStartTextView.setText("");
		mReferrerNameTextView.setText("");
		mDriverCollectRow.setVisibility(View.GONE);
		mAccountRow.setVisibility(View.GONE);
		mAuthcodeRow.setVisibility(View.GONE);
		mCompanyRow.setVisibility(View.GONE);
		mVehicleRefRow.setVisibility(View.GONE);
		mVehiclePlateRow.setVisibility(View.GONE);
		mDriverRefRow.setVisibility(View.GONE);
		mPassengersRow.setVisibility(View.GONE);
		mTripStartRow.setVisibility(View.GONE);
		mTripEndRow.setVisibility(View.GONE);
		mReferrerNameRow.setVisibility(View.GONE);
		if (booking != null) {
			// The formatter is created per call and uses the default locale's date and time style.
			DateFormat df = DateFormat.getDateTimeInstance();
			mBookingNoTextView.setText(booking.getNumber());
			mFromTextView.setText(booking.getAddress());
			mToTextView.setText(booking.getDestination());
			// Booking times are seconds since the epoch, so they are multiplied by 1000L into
			// milliseconds for Date. The long literal keeps the product from overflowing int:
			// 1,700,000,000 s becomes 1,700,000,000,000 ms.
			mPickupDateTextView.setText(df.format(new Date(booking.getPickupDate() * 1000L)));
			mDropTimeTextView.setText(df.format(new Date(booking.getCloseDate() * 1000L)));
			// Account type is matched case-insensitively against the PaymentType values. A null
			// account type, or any value other than invoice or card, shows the cash label.
			if(booking.getAccountType() != null && booking.getAccountType().compareToIgnoreCase(PaymentType.INVOICE.getValue()) == 0){
				mPaymentTypeTextView.setText(getContext().getString(R.string.active_booking_payment_type_invoice));
			} else if (booking.getAccountType() != null && booking.getAccountType().compareToIgnoreCase(PaymentType.CARD.getValue()) == 0) {
				mPaymentTypeTextView.setText(getContext().getString(R.string.active_booking_payment_type_card));
			} else {
				mPaymentTypeTextView.setText(getContext().getString(R.string.active_booking_payment_type_cash));
			}
			// Amounts use two decimals in the default locale, so 12.5 shows as "12.50", or "12,50"
			// under a comma-decimal locale.
			if(booking.getPayment() != null){
				mCostTextView.setText(String.format("%.2f", booking.getPayment().getTotal()));
				mExtrasTextView.setText(String.format("%.2f", booking.getPayment().getExtras()));
				mTollTextView.setText(String.format("%.2f", booking.getPayment().getTolls()));
				mTipTextView.setText(String.format("%.2f", booking.getPayment().getTip()));
				// The driver-collects and account rows appear only for a positive collect amount.
				// The account figure is the remainder of the total: a total of 30.00 with 10.00
				// collected shows 20.00 on account.
				if (booking.getPayment().getDriverCollects() > 0) {
					mDriverCollectTextView.setText(String.format("%.2f", booking.getPayment().getDriverCollects()));
					mAccountTextView.setText(String.format("%.2f", (booking.getPayment().getTotal() - booking.getPayment().getDriverCollects())));
					mDriverCollectRow.setVisibility(View.VISIBLE);
					mAccountRow.setVisibility(View.VISIBLE);
				}
				// The auth code row is shown only for a non-null, non-empty code.
				if (booking.getPayment().getAuthCode() != null && booking.getPayment().getAuthCode().length() > 0) {
					mAuthcodeTextView.setText(booking.getPayment().getAuthCode());
					mAuthcodeRow.setVisibility(View.VISIBLE);
				}
			} else {
				// Without payment data only the cost shows the not-available text. Extras, toll
				// and tip stay blank from the reset above.
				mCostTextView.setText(getContext().getString(R.string.bookingarchives_meter_na));
			}
			// An empty or null instruction string falls back to the generic not-available text, so
			// the note is never left blank for a real booking.
			if(booking.getDriverInstructions() != null && booking.getDriverInstructions().length() > 0){
				mNoteTextView.setText(booking.getDriverInstructions());
			} else {
				mNoteTextView.setText(getContext().getString(R.string.value_na));
			}
			// Everything below is gated by this config flag. When it is on, the company row is
			// always shown, using the booking's site title if it has one and otherwise the
			// configured company name.
			if (ClientConfig.getInstance().getShowHistoryExtra()) {
				mCompanyRow.setVisibility(View.VISIBLE);
				if (booking.getSite() != null && booking.getSite().getTitle() != null && booking.getSite().getTitle().length() > 0){
					mCompanyTextView.setText(booking.getSite().getTitle());
				} else {
					mCompanyTextView.setText(ClientConfig.getInstance().getCompanyName());
				}
				// vehicle ref and plate
				if (booking.getVehicle() != null && booking.getVehicle().getPersonalID() != null && booking.getVehicle().getPersonalID().length() > 0) {
					// Vehicle reference and plate are checked separately, so either row can appear
					// without the other.
					mVehicleRefRow.setVisibility(View.VISIBLE);
					mVehicleRefTextView.setText(booking.getVehicle().getPersonalID());
				}
				if (booking.getVehicle() != null && booking.getVehicle().getPlate() != null && booking.getVehicle().getPlate().length() > 0) {
					mVehiclePlateRow.setVisibility(View.VISIBLE);
					mVehiclePlateTextView.setText(booking.getVehicle().getPlate());
				}
				// driver ref
				if (PushedConfig.getInstance().getDriverRef() != null && PushedConfig.getInstance().getDriverRef().length() > 0){
					// The driver reference comes from PushedConfig rather than the booking, so the
					// same value appears for every archived booking shown.
					mDriverRefRow.setVisibility(View.VISIBLE);
					mDriverRefTextView.setText(PushedConfig.getInstance().getDriverRef());
				}
				// passengers
				if (booking.getPayment() != null && booking.getPayment().getPassengers() != 0){
					// A passenger count of zero keeps the row hidden, as does missing payment
					// data.
					mPassengersRow.setVisibility(View.VISIBLE);
					mPassengersTextView.setText(Integer.toString(booking.getPayment().getPassengers()));
				}
				// trip start and end distances
				double units = 0.000621371192;
				// The unit setting is compared case-insensitively and must be non-null, since
				// compareToIgnoreCase is called on it directly. Only "KM" switches the factor to
				// 0.001, turning 12,500 metres into 12.5. Any other setting keeps the default
				// factor.
				if (ClientConfig.getInstance().getDistanceUnits().compareToIgnoreCase("KM") == 0) {
					units = 0.001;
				}
				// The converted number and the unit string are both passed as arguments to the
				// bookingarchive_distance format resource. Both trip rows show whenever extras are
				// on, even for zero readings.
				mTripStartTextView.setText(String.format(getContext().getString(R.string.bookingarchive_distance), (booking.getStartOdometerMeters() * units), ClientConfig.getInstance().getDistanceUnits()));
				mTripStartRow.setVisibility(View.VISIBLE);
				mTripEndTextView.setText(String.format(getContext().getString(R.string.bookingarchive_distance), (booking.getEndOdometerMeters() * units), ClientConfig.getInstance().getDistanceUnits()));
				mTripEndRow.setVisibility(View.VISIBLE);
				// referrer name
				if (booking.getReferrerName() != null && booking.getReferrerName().length() > 0){
					// The referrer row appears only for a non-empty name.
					mReferrerNameRow.setVisibility(View.VISIBLE);
					mReferrerNameTextView.setText(booking.getReferrerName());
				}
			}
		}
	}
	
	/**
	 * Releases the main text views and the back button. The click listener is cleared first so the
	 * button no longer references this view.
	 */
	@Override
	public void onDestroy() {
		mBookingNoTextView = null;
		mFromTextView = null;
		mToTextView = null;
		mPickupDateTextView = null;
		mDropTimeTextView = null;
		mPaymentTypeTextView = null;
		mCostTextView = null;
		mExtrasTextView = null;
		mTollTextView = null;
		mTipTextView = null;
		if(mBackButton != null) {
			mBackButton.setOnClickListener(null);
		}
		mBackButton = null;

		super.onDestroy();
	}
	
}
