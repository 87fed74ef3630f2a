/*
 * Lets the user pick a zone from a wheel and send it as a destination request. show() enables the
 * OK button and fetches zones; the reply is posted to the UI thread, a placeholder entry is put in
 * front, and both mZones and mFiltredZones point at the result. Each change in the filter box
 * restarts a 2000 ms timer whose task runs filter() on the UI thread, which narrows mFiltredZones
 * for the wheel. ok() checks the wheel index against mFiltredZones, sends the zone's coordinates
 * and ID, and on success returns to the home view.
 */
package com.belroNex.Views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.DestinationRequest;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnWheelClickedListener;
import com.belroNex.Widgets.belroNexAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class DestionationRequestView extends belroNexBaseView {
	private WheelView mZoneWheel;
	/**
	 * mZones is the full list from the last load; mFiltredZones is the subset given to the wheel,
	 * so wheel indexes are read against mFiltredZones.
	 */
	private Zone[] mZones, mFiltredZones;
	/**
	 * Last filter text applied, in lower case; filter() does nothing when the new text equals it.
	 */
	private String mOldFilter = "";
	private EditText mZoneFilter;
	private Button mOKButton, mBackButton;
	private Timer mZoneFilterTimer = new Timer();
	/**
	 * Debounce in milliseconds: typing "ab" and then "c" within two seconds cancels the first
	 * timer, so filter("abc") runs once, 2000 ms after the last change.
	 */
	private final long ZONE_FILTER_DELAY = 2000;
	
	public DestionationRequestView(Context context, belroNexActivity activity) {
		super(context, activity);
	}
	
	public void onInitialize() {
		setContentView(R.layout.destination_request);
		
		mOKButton = (Button)findView(R.id.destination_request_ok_button);
		mOKButton.setOnClickListener(new WeakOnClickListener<DestionationRequestView>(this) {
			public void onClick(View v) {
				View().ok();
			}
		});

		mBackButton = (Button)findView(R.id.destination_request_back_button);
		mBackButton.setOnClickListener(new WeakOnClickListener<DestionationRequestView>(this) {
			public void onClick(View v) {
				View().onBackPressed();
			}
		});
		
		mZoneWheel = (WheelView)findView(R.id.destination_request_zone_list);
		// A double click on a wheel item selects it without animation and submits at once.
		mZoneWheel.addDoubleClickingListener(new WeakOnWheelClickedListener<DestionationRequestView>(this) {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				View().mZoneWheel.setCurrentItem(itemIndex, false);
				View().ok();
			}
		});
		
		mZoneFilter = (EditText)findViewById(R.id.destination_request_zone_filter);
		mZoneFilter.addTextChangedListener(new TextWatcher() { 
            public void afterTextChanged(final Editable s) {
            	// A cancelled Timer cannot take new tasks, so a fresh one is created for each
            	// change.
            	mZoneFilterTimer.cancel();
            	mZoneFilterTimer = new Timer();
            	mZoneFilterTimer.schedule(new TimerTask() {
					public void run() {
						// The task runs on the Timer's own thread, so filtering, which updates the
						// wheel, is posted to the UI thread.
						Service().runOnUiThread(new Runnable() {
							public void run() {
								filter(s.toString());
							}
						});
					}
				}, ZONE_FILTER_DELAY); 
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
			}
        );
	}

	protected void ok() {
		// Disabling blocks a second submit while the request is pending; in this class the button
		// is enabled again only on the check failure below or by show().
		mOKButton.setEnabled(false);
		
		// Rejects a missing list, an index past the filtered list (a filter that matched nothing
		// gives length 0), or a zone whose ID is zero or negative.
		if (mFiltredZones == null || mFiltredZones.length <= mZoneWheel.getCurrentItem() || mFiltredZones[mZoneWheel.getCurrentItem()].getID() <= 0) {
			new belroNexAlertDialog(Service())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.destination_request_zone_required_title)
				.setMessage(R.string.destination_request_zone_required_message)
				.setPositiveButton(R.string.destination_request_zone_required_ok, null)
				.show();
			mOKButton.setEnabled(true);
			return;
		}
		
		Zone zone = mFiltredZones[mZoneWheel.getCurrentItem()];
		Service().API().addDestinationRequest(zone.getLatitude(), zone.getLongitude(), zone.getID(), R.string.loader_default_title, new WeakResponseRunnable<DestinationRequest, DestionationRequestView>(this) {
			public void run(APIResponse<DestinationRequest> response) {
				if (response != null && response.succeded()) {
					ClientConfig.getInstance().setDestinationRequestAllocations(ClientConfig.getInstance().getDestinationRequestAllocations() + 1);
					mParent.get().Service().getCurrentResponse().setActiveDestinationRequest(true);
					mParent.get().Service().showPreviousView(HomeView.class, DestionationRequestView.class);
				} else {
					mParent.get().Service().showError(response);
				}
			}
		});
	}
	
	public void show() {
		mOKButton.setEnabled(true);
		loadZones();
	}
	
	private void loadZones() {
		Service().API().zones(R.string.loader_default_title, new WeakResponseRunnable<Zone[], DestionationRequestView>(this) {
			public void run(final APIResponse<Zone[]> response) {
				// The API callback may arrive off the UI thread; the response travels as mData of
				// the posted runnable and is cast back there.
				mParent.get().Service().runOnUiThread(new WeakRunnable<DestionationRequestView>(mParent.get(), response) {
						@SuppressWarnings("unchecked")
						public void run() {
							mParent.get().loadZonesResponse((APIResponse<Zone[]>) mData);
						}
					});
		}}, 0, null, "title;asc");
	}

	protected void loadZonesResponse(APIResponse<Zone[]> response) {
		if (response != null && response.succeded()) {
			if (response.getResponse() != null) {
				ArrayList<Zone> zonesList = new ArrayList<Zone>(Arrays.asList(response.getResponse()));
				// The prepended entry lands at index 0, which setCurrentItem(0) selects, so the
				// user starts on it; ok() still accepts only an entry whose ID is above zero.
				zonesList.add(0, new Zone(Service().getString(R.string.destination_request_zone_default)));
				if (zonesList.size() > 0) {
					mZones = new Zone[zonesList.size()];
					zonesList.toArray(mZones);
					mFiltredZones = mZones;

					// mOldFilter is cleared before setText(""), so the debounced filter("") that
					// setText triggers equals mOldFilter and returns without rebuilding the list.
					mOldFilter = "";
					mZoneFilter.setText("");
					mZoneWheel.setViewAdapter(new ArrayWheelAdapter<Zone>(getContext(), mFiltredZones));
					mZoneWheel.setCurrentItem(0, true);
				}
			}
		} else {
			Service().showError(response);
		}
	}

	public void back() {
		super.back();

		// An empty array rather than null, so a later filter() runs but finds nothing and ok()
		// rejects any selection until zones load again.
		mZones = new Zone[0];
		mFiltredZones = mZones;
		mZoneWheel.setViewAdapter(new ArrayWheelAdapter<Zone>(getContext(), mFiltredZones));
		mZoneWheel.setCurrentItem(0, true);
	}

	public void stop() {
		if (Service() != null) Service().setDisableShowMeterTimer(false);
		
		// Clears the filter and blanks the wheel, while mZones and mFiltredZones keep their
		// contents until the next load or back().
		mOldFilter = "";
		mZoneFilter.setText("");
		Service().hideKeybord(mZoneFilter);
		mZoneWheel.setViewAdapter(new ArrayWheelAdapter<Zone>(getContext(), new Zone[0]));
		
		super.stop();
	}
	
	public void onDestroy() {
		// Listeners and adapters are detached and references dropped so the widgets no longer
		// refer back to this view.
		if (mOKButton != null) mOKButton.setOnClickListener(null);
		mOKButton = null;
		if (mBackButton != null) mBackButton.setOnClickListener(null);
		mBackButton = null;
		if (mZoneWheel != null) {
			mZoneWheel.addDoubleClickingListener(null);
			mZoneWheel.setViewAdapter(null);
		}
		mZoneWheel = null;

		mZones = null;
		mFiltredZones = null;
		
		super.onDestroy();
	}

	public void filter(String value) {
		// Lower-casing both the value and each title makes the substring test case-insensitive:
		// "AIR" becomes "air" and matches a zone titled "Fairview".
		value = value.toLowerCase();
		
		if (mZones == null) return;
		if (mOldFilter.equalsIgnoreCase(value)) return;
		
		mOldFilter = value;
		
		ArrayList<Zone> zonesList = new ArrayList<Zone>();
		Zone zone;
		String zoneTitle;
		
		// Matches keep the order of mZones, and an empty value matches every zone, which restores
		// the full list.
		for (int i=0; i<mZones.length; i++) {
			zone = mZones[i];
			zoneTitle = zone.toString().toLowerCase();
			if (zoneTitle.contains(value)) {
				zonesList.add(zone);
			}
		}
		
		mFiltredZones = new Zone[zonesList.size()];
		zonesList.toArray(mFiltredZones);
		
		mZoneWheel.setViewAdapter(new ArrayWheelAdapter<Zone>(getContext(), mFiltredZones));
		// Selection returns to the first match; with no matches the list is empty and ok() rejects
		// the index.
		mZoneWheel.setCurrentItem(0, true);
	}
}
