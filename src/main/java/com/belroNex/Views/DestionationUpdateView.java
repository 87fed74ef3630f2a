/*
 * Runs a step-by-step destination update: choose a zone, then an area within it, then an arrival
 * time, and hand the choices to a callback supplied by the caller. show() stores the callback, the
 * last step index and whether to skip areas, then showNext() advances mScreen from -1 and shows
 * the matching panel, loading zones or areas from the API for it. next() checks the zone step and
 * advances, and once past the last step collects the selected zone, area and time. onBackPressed()
 * steps backwards and leaves through the back callback from the zone step. Zone filtering is
 * debounced through a timer that is recreated on each text change.
 */
package com.belroNex.Views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Area;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Adapters.DestinationZonesAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.View.Data.DestionationUpdate;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnWheelClickedListener;
import com.belroNex.Widgets.belroNexAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class DestionationUpdateView extends belroNexBaseView {
	private WheelView mZoneWheel, mAreaWheel, mTimeWheel;
	private LinearLayout mZoneScreen, mAreaScreen, mTimeScreen;
	private Zone[] mZones, mFiltredZones;
	private Area[] mAreas;
	private String mOldFilter = "";
	private EditText mZoneFilter;
	private Button mOKButton, mBackButton;
	private Timer mZoneFilterTimer = new Timer();
	private final long ZONE_FILTER_DELAY = 2000;
	/**
	 * mScreen is the index of the visible step, -1 before show(); mLastView is the step at which
	 * next() stops advancing and calls the callback.
	 */
	private int mScreen = -1, mLastView = TIME_VIEW;
	private DestionationUpdate<?> mCallback;
	private Runnable mBackCallback;
	/**
	 * When true the area step is passed over in both directions.
	 */
	private boolean mSkipArea;
	
	/**
	 * Step indexes in the order they are shown, compared with mScreen and mLastView.
	 */
	private final static short ZONES_VIEW = 0;
	private final static short AREAS_VIEW = 1;
	private final static short TIME_VIEW = 2;
	
	/**
	 * Unit labels, static and so shared by all instances, set in loadTime() before
	 * getTimeFormatted() uses them.
	 */
	private static String HOURS, HOUR, MINUTES;
	
	public DestionationUpdateView(Context context, belroNexActivity activity) {
		super(context, activity);
	}
	
	public void onInitialize() {
		setContentView(R.layout.destination_update);
		
		mOKButton = (Button)findView(R.id.destination_update_ok_button);
		mOKButton.setOnClickListener(new WeakOnClickListener<DestionationUpdateView>(this) {
			public void onClick(View v) {
				View().next();
			}
		});

		mBackButton = (Button)findView(R.id.destination_update_back_button);
		mBackButton.setOnClickListener(new WeakOnClickListener<DestionationUpdateView>(this) {
			public void onClick(View v) {
				View().onBackPressed();
			}
		});
		
		mZoneScreen = (LinearLayout)findView(R.id.destination_update_zone);
		mAreaScreen = (LinearLayout)findView(R.id.destination_update_area);
		mTimeScreen = (LinearLayout)findView(R.id.destination_update_time);
		
		mZoneWheel = (WheelView)findView(R.id.destination_update_zone_list);
		mZoneWheel.addDoubleClickingListener(new WeakOnWheelClickedListener<DestionationUpdateView>(this) {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				View().mZoneWheel.setCurrentItem(itemIndex, false);
				View().next();
			}
		});
		
		mZoneFilter = (EditText)findViewById(R.id.destination_update_zone_filter);
		mZoneFilter.addTextChangedListener(new TextWatcher() { 
            public void afterTextChanged(final Editable s) {
            	mZoneFilterTimer.cancel();
            	mZoneFilterTimer = new Timer();
            	mZoneFilterTimer.schedule(new TimerTask() {
					public void run() {
						// The view may have lost its service by the time the delay ends; the task
						// then drops the filter.
						if (Service() == null) return;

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
		
		mAreaWheel = (WheelView)findView(R.id.destination_update_area_list);
		mAreaWheel.addDoubleClickingListener(new WeakOnWheelClickedListener<DestionationUpdateView>(this) {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				View().mAreaWheel.setCurrentItem(itemIndex, false);
				View().next();
			}
		});
		
		mTimeWheel = (WheelView)findView(R.id.destination_update_time_list);
		mTimeWheel.addDoubleClickingListener(new WeakOnWheelClickedListener<DestionationUpdateView>(this) {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				View().mTimeWheel.setCurrentItem(itemIndex, false);
				View().next();
			}
		});

		// Built once at initialisation; the time wheel's entries are not changed afterwards.
		loadTime();
	}

	protected void next() {
		mOKButton.setEnabled(false);
		if (mScreen < mLastView) {
			// Only the zone step is checked: the index must lie inside mFiltredZones and the
			// zone's ID must be above zero, which loadAreas() relies on when it reads the selected
			// zone.
			if (mScreen == ZONES_VIEW && (mFiltredZones == null || mFiltredZones.length <= mZoneWheel.getCurrentItem() || mFiltredZones[mZoneWheel.getCurrentItem()].getID() <= 0)) {
				new belroNexAlertDialog(Service())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.destination_update_zone_required_title)
					.setMessage(R.string.destination_update_zone_required_message)
					.setPositiveButton(R.string.destination_update_zone_required_ok, null)
					.show();
				mOKButton.setEnabled(true);
				return;
			}
			
			showNext(false, mSkipArea);
		} else {
			// Zone and area come out null when the index is outside the array, for example a null
			// area when the area step was skipped and mAreas was never loaded.
			Zone zone = (mFiltredZones != null && mFiltredZones.length > mZoneWheel.getCurrentItem()) ? mFiltredZones[mZoneWheel.getCurrentItem()] : null;
			Area area = (mAreas != null && mAreas.length > mAreaWheel.getCurrentItem()) ? mAreas[mAreaWheel.getCurrentItem()] : null;
			int timeForArrival = -1;
			
			if (PushedConfig.getInstance().getRequireUpdateDestinationTime()) {
				// Wheel entries start at 5 minutes and rise by 5, so index 0 gives 5 and index 3
				// gives 20 minutes; -1 stays when the config does not ask for a time.
				timeForArrival = (mTimeWheel.getCurrentItem() + 1) * 5;
			}
			
			if (mCallback != null) {
				mCallback.run(zone, area, timeForArrival);
			}
		}
	}
	
	private void loadTime() {
		HOURS = Service().getString(R.string.hours);
		HOUR = Service().getString(R.string.hour);
		MINUTES = Service().getString(R.string.minutes);

		ArrayList<String> timesList = new ArrayList<String>();
		// Times are seconds from 300 to 6900 (1 h 55 min) in steps of 300, giving 23 entries, so
		// the last index yields (22 + 1) * 5 = 115 minutes in next().
		int time = 300;
		while (time < 60 * 60 * 2) {
			timesList.add(getTimeFormatted(time));
			time += 300;
		}
		
		String[] times = new String[timesList.size()];
		times = timesList.toArray(times);
		mTimeWheel.setViewAdapter(new ArrayWheelAdapter<String>(getContext(), times));
	}
	
	private String getTimeFormatted(int time) {
		// Example: 3900 s gives hour 1 and minutes 5, formatted as "1 HOUR 5 MINUTES" with the
		// labels; 1500 s gives hour 0, so only the minutes part with a leading space, which trim()
		// removes.
		int hour = time / 3600;
		int minutes = (time % 3600) / 60;
		
		String timefFormatted = "";
		if (hour == 1) {
			timefFormatted = String.format("%1$d %2$s", hour, HOUR);
		} else if (hour > 1) {
			timefFormatted = String.format("%1$d %2$s", hour, HOURS);
		}
		if (minutes > 0) {
			timefFormatted += String.format(" %1$d %2$s", minutes, MINUTES);
		}
		return timefFormatted.trim();
	}
	
	public void show(DestionationUpdate<?> callback, Runnable backCallback, int lastView, boolean skipArea) {
		mOKButton.setEnabled(true);
		mSkipArea = skipArea;
		mLastView = lastView;
		mCallback = callback;
		mBackCallback = backCallback;
		// Resetting to -1 makes showNext() step to the zone panel (index 0) on every show.
		mScreen = -1;
		showNext(false, mSkipArea);
	}
	
	private void showNext(boolean reverse, boolean skipAreas) {
		if (reverse) {
			mScreen--;
		} else {
			mScreen++;
		}
		// A skipped step is passed through by calling next() going forward or onBackPressed()
		// going back. With lastView TIME_VIEW and skipArea true, next() on zones moves mScreen to
		// 1, which calls next() again and lands on 2; if no time is required, reaching 2 calls
		// next() with mScreen equal to mLastView, so the callback runs at once.
		if (skipAreas && mScreen == AREAS_VIEW) {
			if (!reverse) {
				next();
				return;
			} else {
				onBackPressed();
			}
		}
		if (!PushedConfig.getInstance().getRequireUpdateDestinationTime() && mScreen == TIME_VIEW) {
			if (!reverse) {
				next();
				return;
			} else {
				onBackPressed();
			}
		}
		
		// All three panels are hidden, then only the current one is shown; any index other than 1
		// or 2 falls to the zone panel.
		mOKButton.setEnabled(true);
		mZoneScreen.setVisibility(View.GONE);
		mAreaScreen.setVisibility(View.GONE);
		mTimeScreen.setVisibility(View.GONE);
		
		switch (mScreen) {
		case TIME_VIEW: 
			mTimeScreen.setVisibility(View.VISIBLE);
			break;
		case AREAS_VIEW:
			// Areas are fetched again each time the area step is entered, for the zone chosen on
			// the step before.
			loadAreas();
			mAreaScreen.setVisibility(View.VISIBLE);
			break;
		case ZONES_VIEW:
		default:
			loadZones();
			mZoneScreen.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private void loadAreas() {
		Zone zone = mFiltredZones[mZoneWheel.getCurrentItem()];
		// Builds a filter such as "zone_id;eq12" for zone ID 12.
		String filter = (zone != null) ? "zone_id;eq" + Integer.toString(zone.getID()) : null;
		
		Service().API().areas(R.string.loader_default_title, new WeakResponseRunnable<Area[], DestionationUpdateView>(this) {
			public void run(final APIResponse<Area[]> response) {
				mParent.get().Service().runOnUiThread(new WeakRunnable<DestionationUpdateView>(mParent.get(), response) {
						@SuppressWarnings("unchecked")
						public void run() {
							APIResponse<Area[]> data = (APIResponse<Area[]>) mData;
							if (data != null && data.succeded()) {
								if (data.getResponse() != null) {
									mParent.get().mAreas = data.getResponse();
									// The area wheel keeps its current index when the new adapter
									// is set.
									mParent.get().mAreaWheel.setViewAdapter(new ArrayWheelAdapter<Area>(mParent.get().getContext(), mParent.get().mAreas));
								}
							} else {
								mParent.get().Service().showError(data);
							}
						}
					});
		}}, 0, filter, "name;asc");
	}
	
	private void loadZones() {
		Service().API().zones(R.string.loader_default_title, new WeakResponseRunnable<Zone[], DestionationUpdateView>(this) {
			public void run(final APIResponse<Zone[]> response) {
				mParent.get().Service().runOnUiThread(new WeakRunnable<DestionationUpdateView>(mParent.get(), response) {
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
				zonesList.add(0, new Zone(Service().getString(R.string.destination_update_zone_default)));
				if (zonesList.size() > 0) {
					mZones = new Zone[zonesList.size()];
					zonesList.toArray(mZones);
					mFiltredZones = mZones;

					mOldFilter = "";
					mZoneFilter.setText("");
					// The full zone list uses DestinationZonesAdapter with a colour from the
					// theme, while filter() and back() install a plain ArrayWheelAdapter.
					mZoneWheel.setViewAdapter(new DestinationZonesAdapter(getContext(), mFiltredZones, getResources().getColor(getThemeResourceId(R.attr.passenger_zone))));
					mZoneWheel.setCurrentItem(0, true);
				}
			}
		} else {
			Service().showError(response);
		}
	}
	
	public void onBackPressed() {
		// Only the zone step leaves the screen, after re-enabling the meter timer and running the
		// back callback; any later step moves one step back through showNext(true, ...).
		if (mScreen == ZONES_VIEW) {
			if (Service() != null) Service().setDisableShowMeterTimer(false);
			if (mBackCallback != null) {
				mBackCallback.run();
			}
			super.onBackPressed();
		} else {
			showNext(true, mSkipArea);
		}
	}
	
	public void back() {
		super.back();

		// An empty array rather than null, so a later filter() runs but finds nothing and next()
		// rejects the zone step until zones load again.
		mZones = new Zone[0];
		mFiltredZones = mZones;
		mZoneWheel.setViewAdapter(new ArrayWheelAdapter<Zone>(getContext(), mFiltredZones));
		mZoneWheel.setCurrentItem(0, true);
	}

	public void stop() {
		if (Service() != null) Service().setDisableShowMeterTimer(false);
		
		// Clears the filter and blanks the zone wheel, while mZones and mFiltredZones keep their
		// contents until the next load or back().
		mOldFilter = "";
		mZoneFilter.setText("");
		Service().hideKeybord(mZoneFilter);
		mZoneWheel.setViewAdapter(new ArrayWheelAdapter<Zone>(getContext(), new Zone[0]));

		super.stop();
	}
	
	public void onDestroy() {
		// Listeners, adapters and both callbacks are dropped so the widgets and this view no
		// longer refer to each other or to the caller.
		if (mOKButton != null) mOKButton.setOnClickListener(null);
		mOKButton = null;
		if (mBackButton != null) mBackButton.setOnClickListener(null);
		mBackButton = null;
		if (mAreaWheel != null) {
			mAreaWheel.addDoubleClickingListener(null);
			mAreaWheel.setViewAdapter(null);
		}
		mAreaWheel = null;
		if (mZoneWheel != null) {
			mZoneWheel.addDoubleClickingListener(null);
			mZoneWheel.setViewAdapter(null);
		}
		mZoneWheel = null;
		if (mTimeWheel != null) {
			mTimeWheel.addDoubleClickingListener(null);
			mTimeWheel.setViewAdapter(null);
		}
		mTimeWheel = null;

		mZoneScreen = null;
		mAreaScreen = null;
		mTimeScreen = null;

		mZones = null;
		mFiltredZones = null;
		mAreas = null;
		
		mCallback = null;
		mBackCallback = null;
		
		super.onDestroy();
	}

	public void filter(String value) {
		// Lower-casing both the value and each title makes the substring test case-insensitive; an
		// empty value matches every zone and restores the full list.
		value = value.toLowerCase();
		
		if (mZones == null) return;
		if (mOldFilter.equalsIgnoreCase(value)) return;
		
		mOldFilter = value;
		
		// Matches keep the order of mZones, so the prepended placeholder stays first whenever it
		// matches.
		ArrayList<Zone> zonesList = new ArrayList<Zone>();
		Zone zone;
		String zoneTitle;
		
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
		// Selection returns to the first match; with no matches the list is empty and next()
		// rejects the zone step.
		mZoneWheel.setCurrentItem(0, true);
	}
}
