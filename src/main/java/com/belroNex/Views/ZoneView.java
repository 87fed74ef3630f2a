/*
 * Displays one zone's statistics and driver queue, with a radio group switching between a details
 * panel and a queue panel. setZone stores the back-navigation options, shows the passed title, and
 * requests fresh zone data through the service API. The response is applied on the UI thread: it
 * fills the counters (or a placeholder) and the queue list, then selects the queue tab. Back runs
 * the optional callback before the base handling, and stop resets the tab to the queue.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.DriverInfo;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.Entities.enums.ZoneQueueRef;
import com.belroNex.API.ResponseRunnable;
import com.belroNex.Adapters.ZoneQueueAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;

public class ZoneView extends belroNexBaseView {
	private ZoneQueueAdapter mQueueAdapter;
	private TextView mZoneTitle;
	private Button mHomeButton;
	private TextView mTotalDrivers;
	private TextView mFreeDrivers;
	private TextView mEngagedDrivers;
	private TextView m4Seaters;
	private TextView m5Seaters;
	private TextView m6Seaters;
	private TextView m7Seaters;
	private TextView m8Seaters;
	private TextView mWheelchair;
	private TextView mUpcommingJobs;
	private TextView mJobsFree;
	private TextView mJobsBooked;
	private LinearLayout mDetailsScreen;
	private LinearLayout mQueueScreen;
	private Zone mZone;
	private Runnable mBackCallback;
	/**
	 * Passed on to the bids list, and decides whether the home button is shown.
	 */
	private Class mBackClass;
	private boolean mReadonly; 
	private TextView mRefColumn;
	
	public ZoneView(Context context, belroNexActivity service) {
		super(context, service);
	}
	
	@Override
	public void onInitialize() {
		setContentView(R.layout.zone);
		mZoneTitle = (TextView)findView(R.id.zone_title);
		mTotalDrivers = (TextView)findView(R.id.zone_drivers);
		mFreeDrivers = (TextView)findView(R.id.zone_free_drivers);
		mEngagedDrivers = (TextView)findView(R.id.zone_engaged);
		m4Seaters = (TextView)findView(R.id.zone_4seats);
		m5Seaters = (TextView)findView(R.id.zone_5seats);
		m6Seaters = (TextView)findView(R.id.zone_6seats);
		m7Seaters = (TextView)findView(R.id.zone_7seats);
		m8Seaters = (TextView)findView(R.id.zone_8seats);
		mWheelchair = (TextView)findView(R.id.zone_wheelchair);
		mUpcommingJobs = (TextView)findView(R.id.zone_upcoming_jobs);
		mJobsFree = (TextView)findView(R.id.zone_jobs_free);
		mJobsBooked = (TextView)findView(R.id.zone_jobs_booked);
		// The column header keeps its layout text unless the client config sets the queue
		// reference to Vehicle, checked once at initialization.
		mRefColumn = (TextView)findView(R.id.zone_queue_ref_column);
		
		ListView queueList = (ListView)findView(R.id.zone_queue_list);
		mQueueAdapter = new ZoneQueueAdapter(getContext(), R.layout.zone_queue_row);
		queueList.setAdapter(mQueueAdapter);
		queueList.setClickable(false);
		mDetailsScreen = (LinearLayout)findView(R.id.zone_details_container);
		mQueueScreen = (LinearLayout)findView(R.id.zone_queue_container);
		
		((Button)findView(R.id.zone_back_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		(mHomeButton = (Button)findView(R.id.zone_home_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Service().showPreviousView(HomeView.class, ZoneView.class);
			}
		});
		((Button)findView(R.id.zone_bid_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the bids list with the readonly flag and back class that setZone stored;
				// before any setZone call, these are false and null.
				Service().showBidsListView(mReadonly, mBackClass, false);
			}
		});
		((RadioGroup)findView(R.id.zone_filter_buttons)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Also fires when setZone or stop switch the tab in code, so the visible panel
				// always follows the checked button.
				show(checkedId);
			}
		});
		
		if (ClientConfig.getInstance().getZoneQueueRef() == ZoneQueueRef.Vehicle)
			mRefColumn.setText(R.string.zone_queue_vehicle_column);
	}
	
	private void show(int id) {
		// Both panels are hidden first, then exactly one is shown. Any id other than the details
		// button, including -1 for no selection, shows the queue.
		mDetailsScreen.setVisibility(View.GONE);
		mQueueScreen.setVisibility(View.GONE);
		switch (id) {
			case R.id.zone_details_button:
				mDetailsScreen.setVisibility(View.VISIBLE);
				break;
			default:
				mQueueScreen.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	@Override
    public void onBackPressed() {
		if (mBackCallback!=null)
			mBackCallback.run();
        super.onBackPressed();
    }
	
	public void setZone(Zone zone, Runnable cb, boolean readonly, Class backView) {
		mBackClass = backView;
		mReadonly = readonly;
		// The home button is visible only when the back target is HomeView itself.
		mHomeButton.setVisibility(mBackClass == HomeView.class ? View.VISIBLE : View.GONE);
		mBackCallback = cb;
		mZoneTitle.setText(zone.getTitle());
		// The request is asynchronous. Until it answers, only the passed zone's title is updated,
		// and counters and queue keep their previous content.
		Service().API().zone(
				zone.getID(),
				3,
				R.string.loader_default_title,
				new ResponseRunnable<Zone>() {
			
			@Override
            public void run(final APIResponse<Zone> result) {
				// The callback moves all widget work onto the UI thread.
				Service().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null or failed result goes to showError. A success with no response
						// body leaves the screen unchanged.
						if (result!=null && result.succeded()) {
							if (result.getResponse()!=null) {
								mZone = result.getResponse();
								mZoneTitle.setText(mZone.getTitle());
								String value = getContext().getString(R.string.value_na);
								if (mZone.getStats() != null) {
									// When getHideHomeQueue is set, every driver and vehicle count
									// shows the placeholder instead of its number.
									mTotalDrivers.setText(ClientConfig.getInstance().getHideHomeQueue() ? value : Integer.toString(mZone.getStats().getTotalDrivers()));
									mFreeDrivers.setText(ClientConfig.getInstance().getHideHomeQueue() ? value : Integer.toString(mZone.getTotal()));
									// Engaged is the total minus the free count, for example 12
									// drivers with 5 free shows 7.
									mEngagedDrivers.setText(ClientConfig.getInstance().getHideHomeQueue() ? value : Integer.toString(mZone.getStats().getTotalDrivers() - mZone.getTotal()));
									m4Seaters.setText(ClientConfig.getInstance().getHideHomeQueue() ? value : Integer.toString(mZone.getStats().get4Seaters()));
									m5Seaters.setText(ClientConfig.getInstance().getHideHomeQueue() ? value : Integer.toString(mZone.getStats().get5Seaters()));
									m6Seaters.setText(ClientConfig.getInstance().getHideHomeQueue() ? value : Integer.toString(mZone.getStats().get6Seaters()));
									m7Seaters.setText(ClientConfig.getInstance().getHideHomeQueue() ? value : Integer.toString(mZone.getStats().get7Seaters()));
									m8Seaters.setText(ClientConfig.getInstance().getHideHomeQueue() ? value : Integer.toString(mZone.getStats().get8Seaters()));
									mWheelchair.setText(ClientConfig.getInstance().getHideHomeQueue() ? value : Integer.toString(mZone.getStats().getWheelchairs()));
									// Job counts show the placeholder when they are zero,
									// regardless of the hide flag.
									mUpcommingJobs.setText(mZone.getStats().getRequests() == 0 ? value : Integer.toString(mZone.getStats().getRequests()));
									mJobsFree.setText(mZone.getStats().getFreeBookings() == 0 ? value : Integer.toString(mZone.getStats().getFreeBookings()));
									mJobsBooked.setText(mZone.getStats().getCurrentBookings() == 0 ? value : Integer.toString(mZone.getStats().getCurrentBookings()));
								} else {
									mTotalDrivers.setText(value);
									mFreeDrivers.setText(value);
									mEngagedDrivers.setText(value);
									m4Seaters.setText(value);
									m5Seaters.setText(value);
									m6Seaters.setText(value);
									m7Seaters.setText(value);
									m8Seaters.setText(value);
									mWheelchair.setText(value);
									mUpcommingJobs.setText(value);
									mJobsFree.setText(value);
									mJobsBooked.setText(value);
								}
								
								// Clearing first keeps repeated setZone calls from stacking rows
								// from earlier zones.
								mQueueAdapter.clear();
								if (mZone.getDrivers()!= null) {
									for (DriverInfo driver : mZone.getDrivers()) {
										mQueueAdapter.add(driver);
									}
								}
								RadioGroup filter = ((RadioGroup)findView(R.id.zone_filter_buttons));
								// Checking the queue button fires the change listener, which
								// reveals the queue panel; the check is skipped when that button
								// is already selected.
								if (filter.getCheckedRadioButtonId() != R.id.zone_queue_button)
									filter.check(R.id.zone_queue_button);
							}
						} else
							Service().showError(result);

					}
				});
            }
		});
	}
	
	@Override
	public void stop() {
		// Resets the tab so the next time this view appears it starts on the queue panel.
		RadioGroup filter = ((RadioGroup)findView(R.id.zone_filter_buttons));
		if (filter.getCheckedRadioButtonId() != R.id.zone_queue_button)
			filter.check(R.id.zone_queue_button);
	}
}
