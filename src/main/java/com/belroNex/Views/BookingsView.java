/*
 * Bookings screen with three tabs (next hour, next morning, my bookings), switched by a radio
 * group whose button IDs double as tab IDs. show(id) hides all three screens, records the tab in
 * mView, logs an analytics event, fetches that list from the API, and then, on the UI thread,
 * clears the matching adapter, refills it and reveals its screen. When bidding is allowed, tapping
 * an hour or morning item starts a bid. confirmDesignate may return an offer. showAcceptDecline
 * then posts a timeout runnable and opens the offer view. The user's answer cancels the timeout
 * and calls designate, while an expired timeout closes the offer view. Tapping one of my bookings
 * opens the single-booking view. reset selects the hour tab, and update reloads whichever tab is
 * current.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Offer;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Request;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Adapters.HourBookingsAdapter;
import com.belroNex.Adapters.MorningBookingsAdapter;
import com.belroNex.Adapters.MyBookingsAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnItemClickListener;
import com.belroNex.Widgets.WeakRadioGroupOnCheckedChangeListener;

public class BookingsView extends belroNexBaseView {
	public BookingsView(Context context, belroNexActivity service) {
		super(context, service);
	}
	
	/**
	 * These constants are the radio button IDs themselves, so the checkedId from the filter group
	 * can be passed straight to show.
	 */
	private final int HOUR_VIEW = R.id.bookings_1hour_button;
	private final int NEXT_MORNING_VIEW = R.id.bookings_morning_button;
	private final int MYBOOKINGS_VIEW = R.id.bookings_mybookings_button;
	
    /**
     * Fallback offer timeout in milliseconds (20 s), used when the offer reports a timeout of
     * zero.
     */
    private static final long REQUEST_BID_ACCEPT_TIMEOUT = 20000;
    
	// Adapters
	private HourBookingsAdapter mHourBookingsAdapter;
	private MorningBookingsAdapter mMorningBookingsAdapter;
	private MyBookingsAdapter mMyBookingsAdapter;
	
	// Views
	private ListView mHourBookingsView;
	private ListView mMorningBookingsView;
	private ListView mMyBookingsView;
	private Button mBackButton;
	private Button mHomeButton;
	private LinearLayout mHourBookingsScreen;
	private LinearLayout mMorningBookingsScreen;
	private LinearLayout mMyBookingsScreen;
	private RadioGroup mFilterButtons;
	private Button mPrevButton;
	/**
	 * Tab ID last passed to show, reused by update. Its initial value 0 matches no tab constant,
	 * so show treats it as the hour tab.
	 */
	private int mView;
	
	/**
	 * Indicates if home button must be hidden
	 */
	private boolean mHideHome;

	@Override
	public void onInitialize() {
		setContentView(R.layout.bookings);
		
		// Initializing views
		mMyBookingsAdapter = new MyBookingsAdapter(getContext(), R.layout.bookings_mybookings_row);
		mMorningBookingsAdapter = new MorningBookingsAdapter(getContext(), R.layout.bookings_morning_row);
		mHourBookingsAdapter = new HourBookingsAdapter(getContext(), R.layout.bookings_hour_row);
		
		mHourBookingsView = (ListView)findView(R.id.bookings_hour_bookings_list);
		mHourBookingsView.setAdapter(mHourBookingsAdapter);
		
		// With bidding off, the hour list gets no item listener and is marked not clickable.
		if (PushedConfig.getInstance().getAllowBiddingPrebookings())
			mHourBookingsView.setOnItemClickListener(new WeakOnItemClickListener<BookingsView>(this) {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Request item = View().mHourBookingsAdapter.getItem(position);
					if (View().Service() != null && item != null)
						View().confirmDesignate(item, false);
				}
			});
		else
			mHourBookingsView.setClickable(false);
		
		mMorningBookingsView = (ListView)findView(R.id.bookings_morning_bookings_list);
		mMorningBookingsView.setAdapter(mMorningBookingsAdapter);
		
		if (PushedConfig.getInstance().getAllowBiddingPrebookings())
			mMorningBookingsView.setOnItemClickListener(new WeakOnItemClickListener<BookingsView>(this) {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Request item = View().mMorningBookingsAdapter.getItem(position);
					// The morning flow also requires a zone, because confirmDesignate with
					// zone=true reads request.getZone().getID().
					if (View().Service() != null && item != null && item.getZone() != null)
						View().confirmDesignate(item, true);
				}
			});
		else
			mMorningBookingsView.setClickable(false);
		
		mMyBookingsView = (ListView)findView(R.id.bookings_mybookings_list);
		mMyBookingsView.setAdapter(mMyBookingsAdapter);
		// My bookings are always tappable, regardless of the bidding config, and open the booking
		// details view.
		mMyBookingsView.setOnItemClickListener(new WeakOnItemClickListener<BookingsView>(this) {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Request item = View().mMyBookingsAdapter.getItem(position);
				if (View().Service() != null && item != null)
					View().Service().showBookingView(item);
			}
		});
		
		mHourBookingsScreen = (LinearLayout)findView(R.id.bookings_hour_bookings_screen);
		mMorningBookingsScreen = (LinearLayout)findView(R.id.bookings_morning_bookings_screen);
		mMyBookingsScreen = (LinearLayout)findView(R.id.bookings_mybookings_screen);
		
		mBackButton = (Button)findView(R.id.bookings_back_button);
		mBackButton.setOnClickListener(new WeakOnClickListener<BookingsView>(this) {
			@Override
			public void onClick(View v) {
				View().onBackPressed();
			}
		});
		
		mHomeButton = (Button)findView(R.id.bookings_home_button);
		mHomeButton.setOnClickListener(new WeakOnClickListener<BookingsView>(this) {
			@Override
			public void onClick(View v) {
				View().Service().showPreviousView(HomeView.class, BookingsView.class);
			}
		});
		
		mFilterButtons = (RadioGroup)findView(R.id.bookings_filter_buttons);
		mFilterButtons.setOnCheckedChangeListener(new WeakRadioGroupOnCheckedChangeListener<BookingsView>(this) {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Ignored while reset is changing the selection programmatically, because reset
				// calls show itself. Without this check the hour list could be fetched twice.
				if (!View().mUpdate)
					View().show(checkedId);
			}
		});
		
		mPrevButton = (Button)findView(R.id.bookings_mybookings_previous_button);
		mPrevButton.setOnClickListener(new WeakOnClickListener<BookingsView>(this) {
			@Override
			public void onClick(View v) {
				// Passes the current mHideHome so the archive screen uses the same home-button
				// visibility as this one.
				View().Service().showBookingsArchiveView(mHideHome);
			}
		});
	}
	
	/**
	 * The zone ID is sent only for morning bookings; hour bookings send 0. A null, failed or empty
	 * response shows an error. A successful response without an offer ends the flow silently.
	 */
	private void confirmDesignate(final Request request, final boolean zone) {
		Service().API().confirmDesignate(request.getID(), zone ? request.getZone().getID() : 0, R.string.loader_default_title, new WeakResponseRunnable<Request, BookingsView>(this) {
			@Override
			public void run(APIResponse<Request> response) {
				if (response == null || !response.succeded() || response.getResponse() == null)
					Service().showError(response);
				else if (response.getResponse().getOffer() != null)
					mParent.get().showAcceptDecline(response.getResponse().getOffer(), request, zone);
			}
		});
	}
	
	private void showAcceptDecline(Offer offer, final Request request, final boolean zone) {
		// The offer's timeout is in seconds, so 15 becomes 15000 ms; 0 falls back to 20000 ms.
		long timeout = offer.getTimeout() * 1000L;
		if (timeout == 0) timeout = REQUEST_BID_ACCEPT_TIMEOUT;
        // The timeout is posted before the offer view opens. Answering removes it, so it can't
        // later close an offer view the user has already dealt with.
        Service().getWorkeHandler().postDelayed(mRequestAccept, timeout);
        Service().showOfferView(offer, new WeakObjectRunnable<BookingsView, Boolean>(this) {
			@Override
			public void run(Boolean accept) {
				Service().getWorkeHandler().removeCallbacks(mRequestAccept);
				// Passes the negation of the user's answer as designate's first argument, together
				// with the same request and zone flag used to confirm.
				mParent.get().designate(!accept, request, zone);
			}
		});
	}
	
	/**
	 * A single field instance, so the same object can be both posted and removed through the
	 * worker handler.
	 */
	private Runnable mRequestAccept = new WeakRunnable<BookingsView>(this) {
		@Override
		public void run() {
			mParent.get().timeoutRequestBiding();
		}
	};
	
	/**
	 * Runs from the worker handler, so the navigation away from OfferView is posted to the UI
	 * thread.
	 */
	private void timeoutRequestBiding() {
    	Service().runOnUiThread(new WeakRunnable<BookingsView>(this) {
			@Override
			public void run() {
				mParent.get().Service().showPreviousView(OfferView.class);
			}
		});
	}
	
	/**
	 * Only a null or failed response has a visible effect (an error); success leaves this view
	 * unchanged.
	 */
	private void designate(boolean designate, Request request, boolean zone) {
		Service().API().designate(designate, request.getID(), zone ? request.getZone().getID() : 0, R.string.loader_default_title, new WeakResponseRunnable<Request, BookingsView>(this) {
			@Override
			public void run(APIResponse<Request> response) {
				if (response == null || !response.succeded())
					Service().showError(response);
			}
		});
	}

	@Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    /**
     * Suppresses filter change handling while the view is being reset
     */
    private boolean mUpdate = false;

    /**
     * Resets view
     * @param hideHome whether the home button must be hidden
     */
	public void reset(boolean hideHome) { 
		// Hides the home button when asked, and remembers the choice for the archive screen.
		mHideHome = hideHome;
		mHomeButton.setVisibility(mHideHome ? View.GONE : View.VISIBLE);
		
		// The guard flag is set around the programmatic check. The explicit show call afterwards
		// then fetches the hour list exactly once, whether or not the selection actually changed.
		mUpdate = true;
		RadioGroup rg = (RadioGroup)findView(R.id.bookings_filter_buttons);
		if (rg.getCheckedRadioButtonId() != R.id.bookings_1hour_button)
			rg.check(R.id.bookings_1hour_button);
		mUpdate = false;
		show(R.id.bookings_1hour_button);
	}
	
	/**
	 * Shows the bookings list for the given filter button ID
	 */
	private void show(int id) {
		// All three screens are hidden up front, and the chosen one only becomes visible once its
		// response has been handled on the UI thread.
		mHourBookingsScreen.setVisibility(View.GONE);
		mMorningBookingsScreen.setVisibility(View.GONE);
		mMyBookingsScreen.setVisibility(View.GONE);

		// Any ID other than the morning or my-bookings button falls through to the hour list.
		mView = id;
		
		if (id == NEXT_MORNING_VIEW) {
			// Analytics is optional; each branch logs its screen only when an analytics object
			// exists.
			if (mService.get().getAppAnalytics() != null) {
				mService.get().getAppAnalytics().nextDayScreenView();
			}
			Service().API().morningBookings(R.string.loader_default_title, new WeakResponseRunnable<Request[], BookingsView>(this) {
				@Override
				public void run(APIResponse<Request[]> response) {
					// The API callback may run off the UI thread, so adapter work is re-posted.
					// The response travels as the WeakRunnable's data and is cast back from mData.
					mParent.get().Service().runOnUiThread(new WeakRunnable<BookingsView>(mParent.get(), response) {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							APIResponse<Request[]> response = (APIResponse<Request[]>)mData;
							// The adapter is cleared before the response is checked, so a failed
							// fetch shows an error over an empty but visible list.
							mParent.get().mMorningBookingsAdapter.clear();
							if (response == null || !response.succeded())
								Service().showError(response);
							else if (response.getResponse() != null)
								for (Request item : response.getResponse()) {
									mParent.get().mMorningBookingsAdapter.add(item);
								}
							mParent.get().mMorningBookingsScreen.setVisibility(View.VISIBLE);
						}
					});
				}
			});
		}
		else if (id == MYBOOKINGS_VIEW) {
			if (mService.get().getAppAnalytics() != null) {
				mService.get().getAppAnalytics().myJobsScreenView();
			}
			Service().API().myBookings(R.string.loader_default_title, new WeakResponseRunnable<Request[], BookingsView>(this) {
				@Override
				public void run(APIResponse<Request[]> response) {
					mParent.get().Service().runOnUiThread(new WeakRunnable<BookingsView>(mParent.get(), response) {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							APIResponse<Request[]> response = (APIResponse<Request[]>)mData;
							mParent.get().mMyBookingsAdapter.clear();
							if (response == null || !response.succeded())
								Service().showError(response);
							else if (response.getResponse() != null) {
								for (Request item : response.getResponse()) {
									mParent.get().mMyBookingsAdapter.add(item);
								}
							}
							mParent.get().mMyBookingsScreen.setVisibility(View.VISIBLE);
						}
					});
				}
			});
		}
		else {
			if (mService.get().getAppAnalytics() != null) {
				mService.get().getAppAnalytics().upcomingScreenView();
			}
			Service().API().hourBookings(R.string.loader_default_title, new WeakResponseRunnable<Request[], BookingsView>(this) {
				@Override
				public void run(APIResponse<Request[]> response) {
					mParent.get().Service().runOnUiThread(new WeakRunnable<BookingsView>(mParent.get(), response) {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							APIResponse<Request[]> response = (APIResponse<Request[]>)mData;
							mParent.get().mHourBookingsAdapter.clear();
							if (response == null || !response.succeded())
								Service().showError(response);
							else if (response.getResponse() != null) {
								for (Request item : response.getResponse()) {
									mParent.get().mHourBookingsAdapter.add(item);
								}
								// Only the hour adapter is explicitly notified after its items are
								// added.
								mParent.get().mHourBookingsAdapter.notifyDataSetChanged();
							}
							mParent.get().mHourBookingsScreen.setVisibility(View.VISIBLE);
						}
					});
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		// Detaches listeners and adapters, and empties each adapter, before nulling the fields,
		// then lets the base class finish teardown.
		if (mHomeButton != null)
			mHomeButton.setOnClickListener(null);
		mHomeButton = null;
		
		if (mBackButton != null)
			mBackButton.setOnClickListener(null);
		mBackButton = null;
		
		if (mHourBookingsAdapter != null) mHourBookingsAdapter.clear();
		mHourBookingsAdapter = null;
		if (mHourBookingsView != null) {
			mHourBookingsView.setAdapter(null);
			mHourBookingsView.setOnItemClickListener(null);
		}
		mHourBookingsView = null;
		
		if (mMyBookingsAdapter != null) mMyBookingsAdapter.clear();
		mMyBookingsAdapter = null;
		if (mMyBookingsView != null) {
			mMyBookingsView.setAdapter(null);
			mMyBookingsView.setOnItemClickListener(null);
		}
		mMyBookingsView = null;
		
		if (mMorningBookingsAdapter != null) mMorningBookingsAdapter.clear();
		mMorningBookingsAdapter = null;
		if (mMorningBookingsView != null) {
			mMorningBookingsView.setAdapter(null);
			mMorningBookingsView.setOnItemClickListener(null);
		}
		mMorningBookingsView = null;
		
		mMyBookingsScreen = null;
		mHourBookingsScreen = null;
		mMorningBookingsScreen = null;
		
		if (mFilterButtons != null)
			mFilterButtons.setOnCheckedChangeListener(null);
		mFilterButtons = null;
		
		if (mPrevButton != null)
			mPrevButton.setOnClickListener(null);
		mPrevButton = null;
		
        super.onDestroy();
	}
	
	/**
	 * Refetches the tab last shown, or the hour list if show has not run yet.
	 */
	public void update() {
		show(mView);
	}
}
