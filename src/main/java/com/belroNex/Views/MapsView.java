/*
 * Map screen with two modes. In zone mode, the no-argument showMap loads zones into a spinner
 * headed by a "Current location" entry, and choosing a zone fetches its drivers and plots them. In
 * order mode, the coordinate showMap plots the customer, an optional destination, the driver and
 * an optional route. The zoom toggle buttons act as one exclusive group through clearChecks. API
 * responses and position updates arrive through weak wrappers and are applied on the UI thread.
 * The static Instance is set in the constructor and cleared in onDestroy.
 */
package com.belroNex.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.DriverInfo;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.MapControl;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnItemSelectedListener;
import com.belroNex.Widgets.WeakOnLongClickListener;
import com.belroNex.Widgets.WeakToggleButtonOnCheckedChangeListener;

import java.util.List;

import org.osmdroid.util.GeoPoint;

public class MapsView extends belroNexBaseView {
	
	private Button mBackButton;
	private ToggleButton mTrackButton;
	private ToggleButton mMeButton;
	private Spinner mZonesList;
	private ArrayAdapter<Zone> mZonesAdapter;
	private MapControl mMapView;
	/**
	 * Mirrors the track toggle. When set, LocationChanged recentres on the driver at each position
	 * update.
	 */
	private boolean mTrackDriver;
	/**
	 * True while zones or a zone's drivers are shown. It stops LocationChanged from following the
	 * driver in that state.
	 */
	private boolean mZoneView;
	private ToggleButton mPickupButton;
	private ToggleButton mDestinationButton;
	
	/**
	 * Points to the most recently constructed view until its onDestroy clears it.
	 */
	public static MapsView Instance;
	
	public MapsView(Context context, belroNexActivity service) {
		super(context, service);
		Instance = this;
	}

	@Override
	public void onInitialize() {
        setContentView(R.layout.map);
		LinearLayout mapContainer = (LinearLayout) findView(R.id.mapContainer);
		Context context = Service().getApplicationContext();
		
		mZonesList = (Spinner) this.findViewById(R.id.maps_zones);
		mZonesAdapter = new ArrayAdapter<Zone>(this.getContext(), android.R.layout.simple_spinner_item);
		mZonesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mZonesList.setAdapter(mZonesAdapter);
		// Choosing an entry plots it. loadResponse also calls addZoneDrivers directly after
		// setting the selection, so the first entry is plotted even if no selection event fires.
		mZonesList.setOnItemSelectedListener(new WeakOnItemSelectedListener<MapsView>(this) {
			@Override
            public void onItemSelected(AdapterView< ? > parent, View view, int position, long id) {
				View().addZoneDrivers(View().mZonesAdapter.getItem(position));
            }
			@Override
            public void onNothingSelected(AdapterView< ? > parent) {
            }
		});		

		mMapView = new MapControl(context);
		mapContainer.addView(mMapView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

        mMapView.setBuiltInZoomControls(true);
        mMapView.setMultiTouchControls(true);
        
		mTrackButton = (ToggleButton) findView(R.id.map_track_button);
		// The toggle only records the flag; the actual following happens in LocationChanged.
		mTrackButton.setOnCheckedChangeListener(new WeakToggleButtonOnCheckedChangeListener<MapsView>(this) {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	View().mTrackDriver = isChecked;
	        }
        });
		
		mBackButton = (Button) findView(R.id.map_back_button);
		mBackButton.setOnClickListener(new WeakOnClickListener<MapsView>(this) {
	        @Override
	        public void onClick(View v) {
	    		View().onBackPressed();
	        }
        });

		mMeButton = (ToggleButton) findView(R.id.map_home_button);
		// A click zooms to the driver and a long click fits the whole map; both first make this
		// button the only checked one.
		mMeButton.setOnClickListener(new WeakOnClickListener<MapsView>(this) {
	        @Override
	        public void onClick(View v) {
	        	View().clearChecks(mMeButton);
	        	View().mMapView.zoomDriver(false);	
	        }
        });
		mMeButton = (ToggleButton) findView(R.id.map_home_button);
		mMeButton.setOnLongClickListener(new WeakOnLongClickListener<MapsView>(this) {
			@Override
            public boolean onLongClick(View v) {
				View().clearChecks(mMeButton);
	        	View().mMapView.fitZoom();
	        	return true;
            }
        });
		
		mPickupButton = (ToggleButton) findView(R.id.map_pickup_button);
		// Pickup and destination each have a click that zooms and a long click that fits.
		mPickupButton.setLongClickable(true);
		mPickupButton.setOnClickListener(new WeakOnClickListener<MapsView>(this) {
	        @Override
	        public void onClick(View v) {
	        	View().clearChecks(mPickupButton);
	        	View().mMapView.zoomCustomer();
	        }
        });
		mPickupButton.setOnLongClickListener(new WeakOnLongClickListener<MapsView>(this) {
			@Override
            public boolean onLongClick(View v) {
				View().clearChecks(mPickupButton);
	        	View().mMapView.fitCustomer();
	        	return true;
            }
        });
		mDestinationButton = (ToggleButton) findView(R.id.map_destination_button);
		mDestinationButton.setLongClickable(true);
		mDestinationButton.setOnClickListener(new WeakOnClickListener<MapsView>(this) {
	        @Override
	        public void onClick(View v) {
	        	View().clearChecks(mDestinationButton);
	        	View().mMapView.zoomDestination();
	        }
        });
		mDestinationButton.setOnLongClickListener(new WeakOnLongClickListener<MapsView>(this) {
			@Override
            public boolean onLongClick(View v) {
				View().clearChecks(mDestinationButton);
	        	View().mMapView.fitDestination();
	        	return true;
            }
        });
		
	}
	
	/**
	 * Any zoom action turns tracking off. The clicked button is forced back to checked because a
	 * ToggleButton toggles itself before the click listener runs, so a second tap would otherwise
	 * leave it unchecked.
	 */
	protected void clearChecks(ToggleButton clicked) {
		mTrackButton.setChecked(false);
		
		if (mMeButton != clicked)
			mMeButton.setChecked(false);
		if (mPickupButton != clicked)
			mPickupButton.setChecked(false);
		if (mDestinationButton != clicked)
			mDestinationButton.setChecked(false);
		clicked.setChecked(true);
		
	}

	@Override
	public void onBackPressed() {
		// Leaving the map, by back or by stop, turns the meter timer back on.
		if (Service() != null)
			Service().setDisableShowMeterTimer(false);
		super.onBackPressed();
	}
	@Override
	public void stop() {
		if (Service() != null)
			Service().setDisableShowMeterTimer(false);
		super.stop();
	}

	/**
	 * Zone mode hides the order buttons and marks the view as zone view before the zone list
	 * arrives.
	 */
	public void showMap() {
		mMapView.reset();
		
		mZoneView = true;
		
		mDestinationButton.setVisibility(View.INVISIBLE);
		mPickupButton.setVisibility(View.INVISIBLE);
		Service().API().zones(R.string.loader_default_title, new WeakResponseRunnable<Zone[], MapsView>(this) {
			@Override
            public void run(final APIResponse<Zone[]> response) {
				// The response is wrapped with the view and posted to the UI thread, because the
				// adapter and map may only be changed there.
				mParent.get().Service().runOnUiThread(new WeakRunnable<MapsView>(mParent.get(), response) {
					@SuppressWarnings("unchecked")
					@Override
                    public void run() {
						mParent.get().loadResponse((APIResponse<Zone[]>) mData);
					}
				});
            }
		}, 0, null, "title;asc");
	}

	/**
	 * The adapter is rebuilt from scratch. The "Current location" entry is always added first,
	 * even when the request fails. It is then selected and plotted, so the map still shows the
	 * driver after an error.
	 */
	protected void loadResponse(APIResponse<Zone[]> response) {
		mZonesAdapter.clear();
		Zone zone = new Zone("Current location");
		mZonesAdapter.add(zone);
		if (response == null || !response.succeded()) {
			Service().showError(response);
		} else {
			if (response.getResponse() != null)
			for (Zone entity : response.getResponse()) {
				mZonesAdapter.add(entity);
			}
		}
		mZonesList.setSelection(0);
		addZoneDrivers(zone);
		mZonesList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * A zone with ID 0 shows the driver's own position and enables the home button. Any other ID
	 * disables it and fetches that zone with its drivers. The result is drawn later in
	 * loadDriverZoneResponse.
	 */
	private void addZoneDrivers(Zone item) {
		if (item.getID() == 0) {
			mMapView.reset();
			mZoneView = false;
			Service().GPS().getLastLocation();
			mMapView.addDriverMarker(Service().GPS().getLat(), Service().GPS().getLng());
			mMapView.zoomDriver(false);
			mMeButton.setEnabled(true);
			clearChecks(mMeButton);
		} else {
			mZoneView = true;
			mMeButton.setEnabled(false);
			Service().API().zone(item.getID(), 2, R.string.loader_default_title, new WeakResponseRunnable<Zone, MapsView>(this) {
					@Override
					public void run(final APIResponse<Zone> response) {
						mParent.get().Service().runOnUiThread(new WeakRunnable<MapsView>(mParent.get(), response) {
							@SuppressWarnings("unchecked")
							@Override
							public void run() {
								mParent.get().loadDriverZoneResponse((APIResponse<Zone>) mData);
							}
						});
					}
			});
		}
	}

	/**
	 * Each driver of the zone becomes a marker titled with its name. If there is at least one
	 * marker, the map is fitted to them. If there are none, it centres on the zone's own
	 * coordinates at DEFAULT_ZOOM_LEVEL (13).
	 */
	protected void loadDriverZoneResponse(APIResponse<Zone> response) {
		if (response == null || !response.succeded()) {
			Service().showError(response);
		} else {
			if (response.getResponse() != null) {
				Zone zone = response.getResponse();
				mMapView.reset();
				boolean added = false;
				if (zone != null) {
					if (zone.getDrivers() != null) {
						Drawable marker = getResources().getDrawable(R.drawable.driver);
						for (DriverInfo d: zone.getDrivers()) {
							mMapView.addOverlay(d.getName(), d.getName(), d.getLatitude(), d.getLongitude(), marker);
							added = true;
						}
					}
				}
				
				if (added) {
					mMapView.fitZoom();
				} else {
					mMapView.zoomAndCenter(DEFAULT_ZOOM_LEVEL, new GeoPoint(zone.getLatitude(), zone.getLongitude()));
				}
			}
		}
	}

	private static final int DEFAULT_ZOOM_LEVEL = 13;
	/**
	 * This may be called from any thread, so the work is posted to the UI thread. mMapView is
	 * checked again there because the view may have been destroyed in the meantime. The map
	 * recentres on the driver only when tracking is on and no zone is being shown.
	 */
	public void LocationChanged(final double lat, final double lng) {
		if (mMapView != null) {
			Service().runOnUiThread(new WeakRunnable<MapsView>(this) {
				@Override
	            public void run() {
					if (mParent.get().mMapView == null)
						return;
					mParent.get().mMapView.addDriverMarker(lat, lng);
	        		mParent.get().mMapView.invalidate();
	            	if (mParent.get().mTrackDriver && !mParent.get().mZoneView) {
	        			mParent.get().mMapView.zoomDriver(true);
	            	}
				}
			});
		}
	}


	/**
	 * Order mode hides the zone spinner and leaves zone view, so driver tracking can work. The
	 * destination counts as set only when both coordinates are non-zero; for example, (0, 30.5)
	 * shows no destination marker or button.
	 */
	public void showMap(double customerLat, double customerLong, double destinationLat,
			double destinationLong, boolean showZone, boolean zoomToDestination, List<GeoPoint> path) {
		mMapView.reset();

		mZoneView = false;
		mMeButton.setEnabled(true);
		mZonesList.setVisibility(View.GONE);

		mDestinationButton.setVisibility(View.INVISIBLE);
		mPickupButton.setVisibility(View.VISIBLE);
		mMapView.addLocationMarker(customerLat, customerLong);
		if (destinationLat != 0 && destinationLong != 0) {
			mDestinationButton.setVisibility(View.VISIBLE);
			mMapView.addDestinationMarker(destinationLat, destinationLong, showZone);
		}
		// The driver marker is placed from the GPS position read after getLastLocation, next to
		// the customer and destination markers.
		Service().GPS().getLastLocation();
		mMapView.addDriverMarker(Service().GPS().getLat(), Service().GPS().getLng());
		if (path != null)
			mMapView.addPath(path);
		
		// The starting view fits either the destination or the pickup, and the matching toggle is
		// checked to show which one is active.
		if (zoomToDestination) {
			clearChecks(mDestinationButton);
			mMapView.fitDestination();
		} else {
			clearChecks(mPickupButton);
			mMapView.fitCustomer();
		}
	}

	@Override
    public void onDestroy() {
		// Clearing Instance stops outside code from reaching this destroyed view. Listeners are
		// detached so the buttons and spinner no longer call into it.
		Instance = null;
		mMapView = null;
		
		if (mZonesAdapter != null)
			mZonesAdapter.clear();
		mZonesAdapter = null;
		
		if (mZonesList != null) {
			mZonesList.setAdapter(null);
			mZonesList.setOnItemSelectedListener(null);
		}
		mZonesList = null;
		
		if (mMeButton != null)
			mMeButton.setOnClickListener(null);
		mMeButton = null;
		
		if (mTrackButton != null)
			mTrackButton.setOnCheckedChangeListener(null);
		mTrackButton = null;
		
		if (mBackButton != null)
			mBackButton.setOnClickListener(null);
		mBackButton = null;
		
		super.onDestroy();
    }

}
