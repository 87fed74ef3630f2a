/*
 * Publishes the driver's position and booking status over the channel's publisher. Locations come
 * from two sources, a daemon timer that every 3 s reads the GPS's last location and the GPS
 * listener's raw updates, and both funnel into the synchronized scheduleLocation, which decides
 * whether to send. destroy() stops the timer, detaches from the GPS, then lets Channel destroy the
 * publisher.
 */
package com.belroNex.Pubsub.sync;

import android.location.Location;

import com.belroNex.API.Entities.PubsubChannel;
import com.belroNex.Driver.GPS;
import com.belroNex.Driver.IGPSRunnable;
import com.belroNex.Driver.belroNexActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SyncChannel extends Channel implements IGPSRunnable {
	
	private Location mLastLocation = null;
	
	private final static long SCHEDULE_TIMER = 3000;
	
	private final static long MOVING_TIMER = 4 * 1000;
	private final static long STATIONARY_TIMER = 20 * 1000;
	
	/**
	 * Distance threshold in metres, as returned by Location.distanceTo.
	 */
	private final static float DISTANCE = 17;
	
	private long mLastTime;
	
	public SyncChannel(belroNexActivity iactivity, PubsubChannel channel) {
		super (iactivity, channel);
		// mTimer and mTimerTask are field initializers, which run before this constructor body, so
		// they exist here even though declared below; the task's first run has no delay.
		mTimer.schedule(mTimerTask, 0, SCHEDULE_TIMER);
		Service().GPS().addActionListener(this);
		mLastTime = System.currentTimeMillis();
	}
	
	private final Timer mTimer = new Timer(true);
	private final TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			if (Service() != null && Service().GPS() != null) {
				GPS gps = Service().GPS();
				Location location = gps.getLastLocation();
				scheduleLocation (location);
			}
		}
	};
	
	private synchronized void scheduleLocation(Location location) {
		if (location == null) {
			return;
		}
		
		// The first location becomes the reference, so its distance is 0 and it is treated as
		// stationary.
		if (mLastLocation == null) {
			mLastLocation = location;
		}
		
		//send location every 4 sec if moving, 20 if stationary
		if (mLastLocation != null && 
			   (
					(mLastLocation.distanceTo(location) > DISTANCE && System.currentTimeMillis() - mLastTime > MOVING_TIMER)
				||  (mLastLocation.distanceTo(location) <= DISTANCE && System.currentTimeMillis() - mLastTime > STATIONARY_TIMER)
				)) {
			// Reaching here means a move of more than 17 m with over 4 s since the last send, or
			// at most 17 m with over 20 s; e.g. 10 s after a send, a 30 m move sends but a 5 m
			// move waits. The reference location changes only when a send happens.
			mLastTime = System.currentTimeMillis();
			mLastLocation = location;
			if (Service().API() != null) {
				sendGPS(location, Service().API().getDriverId(), Service().API().getVehicleId(), Service().getActiveRequestId());
			}
		}
	}
	
	public void sendStatus(String requestStatus, int requestId) {
		try {
			// Create the JSON object
			JSONObject msg = new JSONObject();
			msg.put("event", "booking");
			JSONObject payload = new JSONObject();
			// Set up the base message format
			msg.put("payload", payload);
			payload.put("status", requestStatus);
			payload.put("booking_id", requestId);
			payload.put("timestamp", System.currentTimeMillis() / 1000);
			
			publish(msg, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void sendGPS(Location location, int driverId, int vehicleId, int tripId) {
		try {
			// Create the JSON object
			JSONObject msg = new JSONObject();
			msg.put("event", "gps");
			JSONObject payload = new JSONObject();
			// Set up the base message format
			msg.put("payload", payload);
			if (location != null) {
				payload.put("lat", location.getLatitude());
				payload.put("lng", location.getLongitude());
				payload.put("heading", location.getBearing());
				// This timestamp is the fix time in milliseconds, unlike the seconds used by
				// sendStatus; without a location only the ids are sent.
				payload.put("timestamp", location.getTime());
			}
			payload.put("driver_id", driverId);
			payload.put("vehicle_id", vehicleId);
			payload.put("trip_id", tripId);
			
			publish(msg, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAvailable() {
	}
	
	@Override
	public void onUnavailable() {
	}
	
	@Override
	public void locationChanged(Location location) {
	}
	
	@Override
	public void rawLocationChanged(Location location) {
		scheduleLocation(location);
	}
	
	@Override
	public void destroy() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (Service() != null && Service().GPS() != null) {
			Service().GPS().removeActionListner(this);
		}
		super.destroy();
	}
}
