/*
 * Turns GPS fixes from the activity's GPS source into distance and speed increments for the
 * inherited distance logic. Each fix restarts a 3-second watchdog on the worker handler and
 * updates the moving flag. The fix is then queued on a single-thread executor, so addLocation
 * handles one fix at a time, in arrival order. addLocation measures each fix against the last
 * stored point. Short, slow hops count as zero and ordinary hops count as their straight-line
 * length. Hops over the straight-line limit go to DistanceProviderLocations, which reports a
 * route-based or inflated estimate back through a Listener, and saveState and loadState carry the
 * last stored point across restarts.
 */
package com.belroNex.Util.gps;

import android.location.Location;
import android.util.Log;

import com.belroNex.API.API;
import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Route;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.IGPSRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.WeakRunnable;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DistanceProvider extends com.belroNex.Util.DistanceProvider implements IGPSRunnable {
	
	private belroNexActivity mService;
	private static final String TAG = DistanceProvider.class.getSimpleName();
	/**
	 * Delay in milliseconds before mNoLocationTimer fires when no fix arrives; every fix pushes
	 * the deadline back by this amount.
	 */
	public final static long NO_LOCATION_TIMER = 3000; // Check timeout after 3 seconds
	/**
	 * A single worker thread, so addLocation calls never overlap and mLastLocation is read and
	 * replaced in fix order.
	 */
	private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
	private boolean mIsMoving = false;
	private boolean mAvailable = false;
	/**
	 * Anchor that each new fix is measured from; null means the next fix starts a fresh segment
	 * with zero distance.
	 */
	private Location mLastLocation = null;
	/**
	 * Runs only when 3 seconds pass with no fix or availability event; it marks the provider
	 * unavailable and reports it.
	 */
	private Runnable mNoLocationTimer = new WeakRunnable<DistanceProvider>(DistanceProvider.this) {
			@Override
			public void run() {
				mAvailable = false;
				onProviderUnavailable(0);
			}
		};
	

	public DistanceProvider(belroNexActivity service) {
		mService = service;
		// Registers for the fix and availability callbacks (locationChanged, onAvailable,
		// onUnavailable) as soon as the provider is built.
		mService.GPS().addActionListener(this);
	}

	@Override
	public void start() {
		super.start();

		// Passes 0, 0 as the GPS update interval, then arms the watchdog so a silent GPS is
		// reported unavailable after 3 seconds.
		mService.GPS().setUpdateInterval(0, 0);
		startNoLocationTimer();
	}
	
	@Override
	public void stop() {
		// Dropping the anchor first means distance from before the stop is never bridged to the
		// first fix after a restart.
		mLastLocation = null;
		super.stop();
	}

	@Override
	public void destroy() {
		if(mService != null && mService.GPS() != null) {
			mService.GPS().addActionListener(this);
		}
	}
	
	@Override
	public ConnectionService getConnectionService() {
		return null;
	}
	
	@Override
	public void clearConncetionService() {
		
	}
	
	@Override
	public boolean isMoving() {
		return mIsMoving;
	}
	
	@Override
	public void loadState(JSONObject json) {
		try {
			// Restores only what saveState wrote, so the fix time is not restored. If lllat exists
			// the other three keys must also exist, otherwise getDouble throws and the exception
			// is only printed.
			if(json.has("lllat")) {
				mLastLocation = new Location("prev_state");
				mLastLocation.setLatitude(json.getDouble("lllat"));
				mLastLocation.setLongitude(json.getDouble("lllng"));
				mLastLocation.setSpeed((float) json.getDouble("lls"));
				mLastLocation.setAccuracy((float) json.getDouble("lla"));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@SuppressWarnings("null")
	@Override
	public void saveState(JSONObject json) {
		try {
			// Nothing is written when there is no anchor, so loadState later leaves mLastLocation
			// as it is.
			if (mLastLocation != null) {
				json.put("lllat", mLastLocation.getLatitude());
				json.put("lllng", mLastLocation.getLongitude());
				json.put("lls", mLastLocation.getSpeed());
				json.put("lla", mLastLocation.getAccuracy());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isAvailable() {
		return mAvailable;
	}

	@Override
	public void rawLocationChanged(Location location) {
		// not implemented
	}

	@Override
	public void locationChanged(Location location) {
		if(location != null) {
			// Any non-null fix reschedules the watchdog, so it fires only after 3 seconds of
			// silence.
			startNoLocationTimer();
			if(!mAvailable) {
				// Notify it if there was no location updates for a time but now became available
				mAvailable = true;
				onProviderAvailable(0);
			}
			// Moving means the fix carries a speed above the inherited no-movement threshold; a
			// fix without a speed counts as not moving.
			mIsMoving = location.hasSpeed() && (location.getSpeed() > GPS_MAX_NO_MOVEMENT_SPEED);
			// Once the executor is shut down, fixes are dropped here instead of being submitted.
			if(mExecutorService != null && !mExecutorService.isShutdown() && !mExecutorService.isTerminated())
			mExecutorService.submit(new WeakRunnable<DistanceProvider>(DistanceProvider.this, location) {
				@Override
				public void run() {
					// The fix was handed to the runnable as its data and is read back here on the
					// executor thread.
					addLocation((Location)mData);
				}
			});
		}
	}
	
	private void startNoLocationTimer() {
		if(mService.getWorkeHandler() != null) {
			// Removing first keeps at most one pending watchdog on the handler; without a worker
			// handler the watchdog is not armed at all.
			mService.getWorkeHandler().removeCallbacks(mNoLocationTimer); 
			mService.getWorkeHandler().postDelayed(mNoLocationTimer, NO_LOCATION_TIMER); 
		}
	}

	@Override
	public void onAvailable() {
		mAvailable = true;
		onProviderAvailable(0);
		// Arming after the report means the state flips back to unavailable if no fix follows
		// within 3 seconds.
		startNoLocationTimer();
	}

	@Override
	public void onUnavailable() {
		mAvailable = false;
		onProviderUnavailable(0);
	}

	private void addLocation(Location location) {
		float distance = 0;
		// When not started, the fix still reports zero distance with its own speed, but no point
		// is stored.
		if(isStarted()) {
			// Receives the route or deviation estimate later, possibly from an API callback, and
			// passes it on as the movement.
			Listener<DistanceProvider> listener = new Listener<DistanceProvider>(DistanceProvider.this) {
				@Override
				public void data(float dDistance, float dSpeed) {
					setMovment(dDistance, dSpeed, null);
				}
			};
			Location lastLocation = mLastLocation;
			// First point of a segment: store it and report zero distance.
			if(lastLocation == null) {
				insertLocation(location);
				setMovment(distance, location.getSpeed(), null);
			} else {
				distance = location.distanceTo(lastLocation);
				// A limit of 0 turns this path off. Example: with a 300 m limit and a 500 m hop,
				// the new point is stored at once and the distance arrives later through the
				// listener.
				if (mMeterStraightLineDistance != 0 && distance > mMeterStraightLineDistance) {
					insertLocation(location);
					new DistanceProviderLocations(lastLocation, location, distance)
						.getDistanceDeviation(listener, mMeterStraightLineDeviation);
				} else {
					// A hop shorter than RECORDING_DISTANCE_INTERVAL without speed above the
					// threshold counts as 0 and keeps the old anchor, so slow drift is measured
					// from one point until it passes the interval.
					if (distance < RECORDING_DISTANCE_INTERVAL && (!location.hasSpeed() || !(location.getSpeed() > GPS_MAX_NO_MOVEMENT_SPEED))) {
						distance = 0;
					} else {
						insertLocation(location);
					}
					setMovment(distance, location.getSpeed(), null);
				}
			}
		} else {
			setMovment(distance, location.getSpeed(), null);
		}	
	}
	
	private void insertLocation(Location location) {
		// Rejects null and any fix whose timestamp equals the anchor's, so a repeated fix cannot
		// replace the anchor.
		if(location == null) {
			Log.w(TAG, "Ignore insertLocation. loation is null.");
			return;
		}
		Location lastLocation = mLastLocation;
		if(lastLocation != null && lastLocation.getTime() == location.getTime()){
			Log.w(TAG, "Ignore insertLocation. location time same as last valid track point time.");
			return;
		}
		mLastLocation = location;
	}

	@Override
	public void clear() {
		super.clear();
		// Clears the anchor so the next fix starts a new segment.
		mLastLocation = null;
	}

	/**
	 * Callback for a distance and speed pair; it holds its parent weakly, with optional data.
	 */
	public abstract class Listener<P> {
		protected WeakReference<P> mParent;
		protected Object mData;
		
		public Listener(P parent) {
			mParent = new WeakReference<P>(parent);
		}
		
		public Listener(P parent, Object data) {
			this(parent);
			mData = data;
		}
		public abstract void data(float dDistance, float dSpeed);
	}
	
	/**
	 * Holds one long hop (previous point, new point, straight-line metres) for the route-based
	 * estimate.
	 */
	public class DistanceProviderLocations {
		Location mLastLocation;
		Location mLocation;
		float mDistance;
		
		public DistanceProviderLocations(Location last, Location location, float distance) {
			mLastLocation = last;
			mLocation = location;
			mDistance = distance;
		}
		
		/**
		 * Reports through the listener, always with the previous point's speed. With route
		 * recalculation enabled in the client config it asks the API for a route between the
		 * points; otherwise it inflates the straight line by meterStraightLineDeviation percent.
		 */
		public void getDistanceDeviation(Listener<DistanceProvider> listener, final int meterStraightLineDeviation) {
			if(ClientConfig.getInstance().getEnableGPSRouteRecalculate()) {
				API
					.getInstance()
					.route(mLastLocation.getLatitude(), mLastLocation.getLongitude(), mLocation.getLatitude(), mLocation.getLongitude(), 0,
						new WeakResponseRunnable<Route, DistanceProviderLocations>(DistanceProviderLocations.this) {
					
							@SuppressWarnings("null")
							@Override
							public void run(APIResponse<Route> response) {
								if(response != null && response.succeded() && response.getResponse() != null) {
									// A route more than twice the straight line is distrusted.
									// Example: straight 500 m, deviation 20: a 1200 m route gives
									// (500 * 120) / 100 = 600 m, while an 800 m route is reported
									// as 800 m.
									if (response.getResponse().getDistance() > (mDistance * 2)) {
										listener.data(
												(mDistance * (meterStraightLineDeviation + 100)) / 100f,
												mLastLocation.getSpeed());
									} else {
										listener.data((float) response.getResponse().getDistance(),
												mLastLocation.getSpeed());
									}
								} else {
									// A failed or empty response falls back to the same inflated
									// straight-line figure.
									listener.data(
										(mDistance * (meterStraightLineDeviation + 100)) / 100f,
										mLastLocation.getSpeed());
								}
							}});
			} else {
				listener.data(
					(mDistance * (meterStraightLineDeviation + 100)) / 100f,
					mLastLocation.getSpeed());
			}
		}
	}
}
