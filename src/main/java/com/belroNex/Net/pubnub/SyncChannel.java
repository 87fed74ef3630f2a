/*
 * Publishes driver GPS fixes and booking status events on a PubNub channel. Fixes come from the
 * GPS listener registered at construction and from a one-shot timer, which fires once after TIMER
 * ms with the last known location. scheduleLocation throttles fixes by distance and elapsed time
 * before sendGPS builds the message. destroy cancels the timer and removes the listener before the
 * base class drops the client.
 */
package com.belroNex.Net.pubnub;

import android.location.Location;

import com.belroNex.Driver.IGPSRunnable;
import com.belroNex.Driver.belroNexActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SyncChannel extends Channel implements IGPSRunnable {

	private Location mLastLocation;
	/**
	 * Time of the last publish in ms. It starts at 0, so the first fix always passes the time
	 * test.
	 */
	private long mLastTime; 
	/**
	 * 3000 ms, used both as the timer delay and as the minimum gap between time-based publishes.
	 */
	private final static long TIMER = 3000;
	/**
	 * Measured in metres, because Location.distanceTo returns metres.
	 */
	private final static float DISTANCE = 10;
	
	private final Timer mTimer = new Timer();
	private final TimerTask mTimerTask = new TimerTask() {@Override public void run(){
		scheduleLocation(Service().GPS().getLastLocation());
	}};
	
	public SyncChannel(belroNexActivity service, String channel, String authKey, String publishKey, String subscribeKey) {
		super(service, channel, authKey, publishKey, subscribeKey);
		// This form of schedule runs the task once; it does not repeat.
		mTimer.schedule(mTimerTask, TIMER);
		Service().GPS().addActionListener(this);
	}

	public void sendStatus(String satus, int bookingId){
		try {
			JSONObject message = new JSONObject();
			message.put("event", "booking");
			
			JSONObject payload = new JSONObject();
			message.put("payload", payload);
			
			payload.put("status", satus);
			payload.put("booking_id", bookingId);
			payload.put("timestamp", System.currentTimeMillis()/1000);
			
			publish(message, null);
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void scheduleLocation(Location location){
		// A fix is sent if it moved more than 10 m from the last sent fix or more than 3000 ms
		// have passed. Example: last sent at t=0; a fix at t=2000 that moved 4 m is skipped, and
		// one at t=3500 is sent.
		if((mLastLocation != null && mLastLocation.distanceTo(location) > DISTANCE) || (System.currentTimeMillis() - mLastTime > TIMER)){
			mLastTime = System.currentTimeMillis();
			mLastLocation = location;
			sendGPS(mLastLocation, Service().API().getDriverId(), Service().API().getVehicleId(), Service().getActiveRequestId());
		}
	}
	
	public void sendGPS(Location location, int driverId, int vehicleId, int tripId){
		try {
			JSONObject message = new JSONObject();
			message.put("event", "gps");
			
			JSONObject payload = new JSONObject();
			message.put("payload", payload);
			
			// With a null location, the message still carries the driver, vehicle and trip ids,
			// just without coordinates.
			if(location != null){
				payload.put("lat", location.getLatitude());
				payload.put("lng", location.getLongitude());
				payload.put("heading", location.getBearing());
				payload.put("accuracy", location.getAccuracy());
				payload.put("speed", location.getSpeed());
				// This timestamp is the fix time in milliseconds, unlike sendStatus, which uses
				// seconds.
				payload.put("timestamp", location.getTime());
			}
			
			payload.put("driver_id", driverId);
			payload.put("vehicle_id", vehicleId);
			payload.put("trip_id", tripId);
			
			publish(message, null);
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAvailable() {}

	@Override
	public void onUnavailable() {}

	@Override
	public void locationChanged(Location location) {
		scheduleLocation(location);
	}

	/**
	 * Only filtered fixes are published.
	 */
	@Override
	public void rawLocationChanged(Location location) {}
	
	@Override
	public void destroy(){
		if(mTimerTask != null) mTimerTask.cancel();
		if(mTimer != null) mTimer.cancel();
		// The activity is held weakly and may already be gone, so it is checked before the
		// listener is removed.
		if(Service() != null && Service().GPS() != null){
			Service().GPS().removeActionListner(this);
		}
		super.destroy();
	}
}
