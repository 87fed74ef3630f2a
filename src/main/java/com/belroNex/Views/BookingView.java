/*
 * Shows the details of one booking (a Request) and offers back, home, unbind and send-now actions.
 * onInitialize must run before setBooking, because setBooking writes into the text views that
 * onInitialize looks up. setBooking first blanks every field and hides the flight row, then fills
 * them from the Request, so nothing from a previously shown booking is left behind. Unbind and
 * send-now call the API with mRequest's ID. On success they either return toward HomeView or
 * refresh the activity's bookings list and go back. Click handlers reach this view through the
 * View() accessor of WeakOnClickListener rather than holding it directly.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Request;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;

import java.text.DateFormat;
import java.util.Date;

public class BookingView extends belroNexBaseView {
	public BookingView(Context context, belroNexActivity service) {
		super(context, service);
	}
	
	// Views
	private TextView mBookingNoTextView;
	private TextView mFromTextView;
	private TextView mToTextView;
	private TextView mPickupDateTextView;
	private TextView mNoteTextView;
	private TextView mFlightNumberTextView;
	private ViewGroup mFlightNumberRow;
	private Button mBackButton;
	private Button mUnbindButton;
	private Button mHomeButton;
	private Button mSendNowButton;
	
	/**
	 * Booking currently on screen, set only by setBooking. sendNow and undesignate read its ID, so
	 * they need it non-null.
	 */
	private Request mRequest;

	@Override
	public void onInitialize() {
		setContentView(R.layout.booking);
		
		mBookingNoTextView = (TextView)findViewById(R.id.booking_number);
		mFromTextView = (TextView)findViewById(R.id.booking_from);
		mToTextView = (TextView)findViewById(R.id.booking_to);
		mPickupDateTextView = (TextView)findViewById(R.id.booking_pickup_date);
		mNoteTextView = (TextView)findViewById(R.id.booking_pickup_note);
		mFlightNumberTextView = (TextView)findViewById(R.id.booking_flight_number);
		mFlightNumberRow = (ViewGroup)findViewById(R.id.booking_flight_number_row);
		
		mBackButton = (Button)findView(R.id.booking_back_button);
		mBackButton.setOnClickListener(new WeakOnClickListener<BookingView>(this) {
			@Override
			public void onClick(View v) {
				View().onBackPressed();
			}
		});		
		
		mHomeButton = (Button)findView(R.id.booking_home_button);
		mHomeButton.setOnClickListener(new WeakOnClickListener<BookingView>(this) {
			@Override
			public void onClick(View v) {
				View().Service().showPreviousView(HomeView.class, BookingView.class);
			}
		});
		
		mUnbindButton = (Button)findView(R.id.booking_unbid_button);
		// The unbind button is only made visible and given a listener when the pushed config
		// allows unbidding. Otherwise it keeps its layout visibility and has no click handler.
		if (PushedConfig.getInstance().getAllowUnbiddingPrebookings()) {
			mUnbindButton.setVisibility(View.VISIBLE);
			mUnbindButton.setOnClickListener(new WeakOnClickListener<BookingView>(this) {
				@Override
				public void onClick(View v) {
					View().undesignate();
				};
			});
		}

		mSendNowButton = (Button)findView(R.id.booking_send_now_button);
		// Same pattern as unbind, but gated by ClientConfig instead of PushedConfig.
		if (ClientConfig.getInstance().getAllowSendNowDesignatedBooking()) {
			mSendNowButton.setVisibility(View.VISIBLE);
			mSendNowButton.setOnClickListener(new WeakOnClickListener<BookingView>(this) {
				@Override
				public void onClick(View v) {
					View().sendNow();
				};
			});
		}
	}

	/**
	 * On a successful response this goes back toward HomeView; a null or failed response is passed
	 * to showError.
	 */
	private void sendNow() {
		Service().API().sendNow(mRequest.getID(), R.string.loader_default_title, new WeakResponseRunnable<Request, BookingView>(this) {
			@Override
			public void run(APIResponse<Request> response) {
                if (response != null && response.succeded())
                    mParent.get().Service().showPreviousView(HomeView.class, BookingView.class);
                else
                    Service().showError(response);
			}
		});
	}

	private void undesignate() {
		Service().API().undesignate(mRequest.getID(), R.string.loader_default_title, new WeakResponseRunnable<Request, BookingView>(this) {
			@Override
			public void run(APIResponse<Request> response) {
                // On success the bookings list is refreshed and this view is left; a null or
                // failed response goes to showError.
                if (response != null && response.succeded())
                    mParent.get().updateBookingsView();
                else
                    Service().showError(response);
			}
		});
	}
	
	/**
	 * The activity's bookings refresh is posted to the UI thread, while onBackPressed runs at once
	 * on the calling thread, so the back navigation happens before the posted refresh runs.
	 */
	private void updateBookingsView() {
		Service().runOnUiThread(new WeakRunnable<BookingView>(this) {
			@Override
			public void run() {
				Service().updateBookingsView();
			}
		});
		
		onBackPressed();
	}
	
	@Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
	
	/**
	 * A null booking leaves every field blank and the flight row hidden, and clears mRequest.
	 */
	public void setBooking(Request booking) {
		this.mRequest = booking;
		
		mBookingNoTextView.setText("");
		mFromTextView.setText("");
		mToTextView.setText("");
		mPickupDateTextView.setText("");
		mNoteTextView.setText("");
		mFlightNumberTextView.setText("");
		mFlightNumberRow.setVisibility(View.GONE);
		
		if (booking == null)
			return;
		
		DateFormat dateFormat = DateFormat.getDateTimeInstance();

		mBookingNoTextView.setText(mRequest.getNumber());

		// Joins the zone title and the address with a newline, e.g. zone "Airport" and address
		// "Gate 2" give "Airport\nGate 2". With no zone title there is no leading newline. With
		// neither, the text becomes value_na. A zone title must be non-empty to count, but an
		// address only needs to be non-null.
		String from = "";
		
		if (mRequest.getZone() != null && mRequest.getZone().getTitle() != null && mRequest.getZone().getTitle().length() > 0) from += mRequest.getZone().getTitle(); 
		if (mRequest.getData() != null && mRequest.getData().getAddress() != null) {
			// Separate the zone title from the address
			if (from.length() > 0) from += "\n";
			from += mRequest.getData().getAddress();
		}
		
		if (from.length() == 0) from = getContext().getString(R.string.value_na);
		mFromTextView.setText(from);

        // Without data, To and Note stay blank instead of value_na, and the flight row stays
        // hidden.
        if (mRequest.getData() != null) {
            // When the config hides destinations, value_na is shown even if a destination exists.
            if (!ClientConfig.getInstance().getHideDesignatedBookingsDestination() && mRequest.getData().getDestination() != null)
            	mToTextView.setText(mRequest.getData().getDestination());
    		else
    			mToTextView.setText(getContext().getString(R.string.value_na));
        
    		if (mRequest.getData().getDriverInstructions() != null && mRequest.getData().getDriverInstructions().length() > 0)
            	mNoteTextView.setText(mRequest.getData().getDriverInstructions());
    		else
    			mNoteTextView.setText(getContext().getString(R.string.value_na));
    		
    		if (mRequest.getData().getFlightNumber() != null && mRequest.getData().getFlightNumber().length() > 0) {
    			mFlightNumberTextView.setText(mRequest.getData().getFlightNumber());
    			mFlightNumberRow.setVisibility(View.VISIBLE);
    		}
        }
        
        // The pickup date is in seconds and is multiplied as a long into milliseconds, e.g. 90
        // becomes 90000 ms, so large values don't overflow int arithmetic.
        mPickupDateTextView.setText(dateFormat.format(new Date(mRequest.getPickupDate() * 1000L)));
	}
	
	@Override
	public void onDestroy() {
		// Drops view references and detaches the back and home click listeners before the base
		// class tears down.
		mBookingNoTextView = null;
		mFromTextView = null;
		mToTextView = null;
		mPickupDateTextView = null;
		
		if (mBackButton != null)
			mBackButton.setOnClickListener(null);
		mBackButton = null;
		
		if (mHomeButton != null)
			mHomeButton.setOnClickListener(null);
		mHomeButton = null;
		
        super.onDestroy();
	}
}
