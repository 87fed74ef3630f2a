/*
 * Tracks travelled distance from two sources: GPS fixes from the activity's GPS listener, and
 * speed readings from an OBD adapter reached over a Bluetooth serial link. Fixes are handled on
 * one background thread and add measured metres to a GPS total. Each OBD speed reading is
 * integrated over elapsed time into an OBD total. When one source drops out, a backup marker lets
 * the other source's increments flow into its total. The reported distance is the mean of both
 * totals, or the OBD total alone during meter calibration.
 */
package com.belroNex.Util;

import android.location.Location;
import android.util.Log;

import com.belroNex.Driver.IGPSRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.Devices.Connection.BluetoothConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;
import com.belroNex.Util.Meter.MeterCalibration;
import com.belroNex.Util.obd.IOBDCommandListener;
import com.belroNex.Util.obd.IOBDDevice;
import com.belroNex.Util.obd.OBDProtocol;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AverageDistanceProvider extends DistanceProvider implements IGPSRunnable, IOBDCommandListener, IConnectionServiceListener, IOBDDevice{
	private static final String TAG = DistanceProvider.class.getSimpleName();
	/**
	 * Standard Bluetooth Serial Port Profile UUID, used to open the serial link to the OBD
	 * adapter.
	 */
	private static final UUID OBD_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Bit flags combined into the mask sent to onProviderAvailable and onProviderUnavailable; GPS
	 * is 1 and OBD is 2, so both together give 3.
	 */
	public static final int GPS = 1;
	public static final int OBD = 1 << 1;
	
	/**
	 * One worker thread keeps location fixes processed one at a time, in the order they arrived.
	 */
	private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
	private belroNexActivity mService;
	private ConnectionService<OBDProtocol> mConnection;
	/**
	 * Distance last handed to setMovment; each update reports only the difference from it.
	 */
	private float mDistance;
	
	private boolean mGPSIsMoving = false;
	private boolean mGPSAvailable = false;
	private Location mLastLocation = null;
	private float mGPSDistance = 0;
	/**
	 * Value of the OBD total when OBD metres were last copied into the GPS total while GPS was
	 * unavailable.
	 */
	private float mGPSBackupDistance = 0;

	private boolean mOBDIsMoving = false;
	private boolean mOBDAvailable = false;
	private float mOBDDistance;
	/**
	 * Value of the GPS total when GPS metres were last copied into the OBD total while OBD was
	 * unavailable.
	 */
	private float mOBDBackupDistance;
	/**
	 * Guards the distance totals and backup markers, which are written both from the location
	 * thread and from the OBD callbacks.
	 */
	private final Object mWriteLock = new Object();
	/**
	 * Runs when no fix has arrived for three seconds and marks GPS unavailable.
	 */
	private Runnable mNoLocationTimer = new WeakRunnable<DistanceProvider>(this) {
		@Override
		public void run() {
			mGPSAvailable = false;
			providerUnavailable();
		}
	};
	
	public AverageDistanceProvider(belroNexActivity service) {
		this.mService = service;
		mService.GPS().addActionListener(this);
		ensureConnection();
	}
	
	private void ensureConnection(){
		mConnection = new BluetoothConnectionService<OBDProtocol>(mService,
				belroNexDriverPreference.getInstance().getOBDAddress(), "ODB 2", OBD_UUID,
				new OBDProtocol(this), null, 0);
		mConnection.addConnectionListener(this);
	}
	
	@Override
	public void start() {
		super.start();
		mService.GPS().setUpdateInterval(0, 0);
		startOBD();
		startNoLocationTimer();
	}
	
	private void startOBD(){
		if (mConnection != null && mConnection.getConnectionState() == ConnectionState.DISCONNECTED){
			mConnection.start();
		}
	}
	
	@Override
	public void stop() {
		super.stop();
	}
	
	@Override
	public void destroy() {
		if (mConnection != null){
			mConnection.stop();
		}
		if (mService != null && mService.GPS() != null){
			mService.GPS().addActionListener(this);
		}
	}

	@Override
	public boolean isMoving() {
		return mGPSIsMoving || mOBDIsMoving;
	}
	
	@Override
	public void loadState(JSONObject state){
		try {
			if (state.has("lllat")){
				mLastLocation = new Location("prev_state");
				mLastLocation.setLatitude(state.getDouble("lllat"));
				mLastLocation.setLongitude(state.getDouble("lllng"));
				mLastLocation.setSpeed((float)state.getDouble("lls"));
				mLastLocation.setAccuracy((float)state.getDouble("lla"));
			}
			mLastSpeedRequest = state.getLong("lsr");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void saveState(JSONObject state){
		try {
			if ( mLastLocation != null){
				state.put("lllat", mLastLocation.getLatitude());
				state.put("lllng", mLastLocation.getLongitude());
				state.put("lls", mLastLocation.getSpeed());
				state.put("lla", mLastLocation.getAccuracy());
			}
			state.put("lsr", mLastSpeedRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isAvailable() {
		return mGPSAvailable || mOBDAvailable;
	}

	@Override
	public void locationChanged(Location location) {
		if (location == null)
			return;
		// Every fix pushes the three-second no-location timeout further out.
		startNoLocationTimer();
		if (!mGPSAvailable){
			mGPSAvailable = true;
			providerAvailable();
		}		
		mGPSIsMoving = location.hasSpeed() && location.getSpeed() > GPS_MAX_NO_MOVEMENT_SPEED;
		if (mExecutorService == null || mExecutorService.isShutdown() || mExecutorService.isTerminated())
			return;
		// The fix travels as the runnable's data, so distance work runs on the executor thread and
		// not on the caller's.
		mExecutorService.submit(new WeakRunnable<DistanceProvider>(this, location) {
			@Override
			public void run() {
				addLocation((Location)mData, true);
			}
		});	
	}
	
	private void startNoLocationTimer(){
		mService.getWorkeHandler().removeCallbacks(mNoLocationTimer);
		mService.getWorkeHandler().postDelayed(mNoLocationTimer, 1000 * 3);
	}
	
	@Override
	public void onAvailable() {
		mGPSAvailable = true;
		providerAvailable();
		startNoLocationTimer();
	}

	@Override
	public void onUnavailable() {
		mGPSAvailable = false;
		synchronized (mWriteLock) {
			mGPSBackupDistance = mOBDDistance;
		}
		providerUnavailable();
	}
	
	private void addLocation(Location location, boolean fix){
		synchronized (mWriteLock) {
			// A fresh fix means GPS is delivering again, so the GPS backup marker is reset.
			mGPSBackupDistance = 0;
		}
		if (isStarted()){
			Location lastLocation = mLastLocation;
			// With no earlier fix there is nothing to measure from, so this fix only becomes the
			// reference point.
			if (lastLocation == null) {
				insertLocation(location, true, fix);
				setDistance(location.getSpeed());
				return;
			}

			float distanceDelta = location.distanceTo(lastLocation);

			// Small moves only count while the location reports real speed
			if (!(distanceDelta < RECORDING_DISTANCE_INTERVAL) || (location.hasSpeed() && location.getSpeed() > GPS_MAX_NO_MOVEMENT_SPEED)) {
				// The incoming location is valid, keep it as the last one
				insertLocation(location, false, fix);
				// While OBD is down, new GPS metres are also copied into the OBD total. Example:
				// GPS total 120 and OBD backup 100 add 20 to the OBD total and move the backup to
				// 120.
				synchronized (mWriteLock) {
					mGPSDistance += distanceDelta;
					if (!mOBDAvailable){
						mOBDDistance += mGPSDistance - mOBDBackupDistance;
						mOBDBackupDistance = mGPSDistance;
					}
				}
			}
		}
		setDistance(location.getSpeed());
	}
	
	private void setDistance(float speed){
		if (MeterCalibration.isCalibrating()){
			// During calibration only the OBD total counts, so GPS does not skew the result.
			float delta = mOBDDistance - mDistance;
			mDistance = mOBDDistance;
			setMovment(delta, speed, null);
		} else {
			// Example: GPS total 100, OBD total 110 and a previous distance of 100 give a new
			// distance of 105 and a delta of 5.
			float delta = (mGPSDistance + mOBDDistance) / 2 - mDistance;
			mDistance = (mGPSDistance + mOBDDistance) / 2;
			setMovment(delta, speed, null);
		}
	}
	
	private void insertLocation(Location location, boolean firstRun, boolean fix) {
		if (location == null) {
			Log.w(TAG, "Ignore insertLocation. loation is null.");
			return;
		}

		// Ignore badly timed location updates with identical timestamps
		Location lastLocation = mLastLocation;
		if (lastLocation != null && lastLocation.getTime() == location.getTime()) {
			Log.w(TAG,
					"Ignore insertLocation. location time same as last valid track point time.");
			return;
		}

		mLastLocation = location;
		
	}

	@Override
	public void onConnecting() {
	}

	@Override
	public void onConnected() {
		// Stores the address of the adapter that connected, so later connections target it.
		if (mConnection != null)
			belroNexDriverPreference.getInstance().setOBDAddress(((BluetoothConnectionService<OBDProtocol>)mConnection).getID());
		mOBDAvailable = true;
		// Configuring the protocol leads to onConfigured, which starts speed polling.
		config();
		providerAvailable();
	}
	
	private void config(){
		if (mConnection != null)
			mConnection.getProtocol().config();
	}

	@Override
	public void onDisconnected() {
		mOBDAvailable = false;
		synchronized (mWriteLock) {
			// From now on, GPS increments beyond this GPS reading are added to the OBD total.
			mOBDBackupDistance = mGPSDistance;
		}
		providerUnavailable();
	}
	
	private void providerUnavailable(){
		int rv = 0;
		// The mask lists the sources that are down. Example: GPS lost while OBD is connected gives
		// 1.
		if (!mOBDAvailable)
			rv = rv | OBD;
		if (!mGPSAvailable)
			rv = rv | GPS;
		onProviderUnavailable(rv);
	}
	
	private void providerAvailable(){
		int rv = 0;
		if (mOBDAvailable)
			rv = rv | OBD;
		if (mGPSAvailable)
			rv = rv | GPS;
		onProviderAvailable(rv);
	}
	
	private int mLastSpeed;
	long mLastSpeedRequest = 0;
	@Override
	public void speed(final int speed) {
		long time = System.nanoTime();
		long period = time - mLastSpeedRequest;
		// A new reading is requested on every callback, even when this one is skipped below.
		if (mConnection != null)
			mConnection.getProtocol().requestSpeed();
		//skip an unchanged speed until 500 ms have passed
		if (speed == mLastSpeed && period < 500000000)
			return;
		// A skipped reading leaves the timestamp unchanged, so its time is counted in the next
		// accepted period.
		mLastSpeedRequest = time;
		mLastSpeed = speed;
		//start tracking if new speed has come
		synchronized (mWriteLock) {
			mOBDBackupDistance = 0;
		}
		if (!mOBDAvailable){
			mOBDAvailable = true;
			providerAvailable();
		}
		mOBDIsMoving = speed > OBD_MAX_NO_MOVEMENT_SPEED; //1m per sec
		// The period is in nanoseconds and the speed in km/h, which gives metres before
		// calibration. Example: 36 km/h over 500000000 ns gives 36 * 5e8 / 3.6e9 = 5 m.
		final float distance = MeterCalibration.calibrateDistance(period * speed / 3600000000f);
		// 0.277778 converts km/h to m/s, so 36 km/h becomes about 10 m/s.
		final float recalculatedSpeed = MeterCalibration.calibrateSpeed(speed * 0.277778f);
		if (isStarted()){
			synchronized (mWriteLock) {
				mOBDDistance += distance;
				if (!mGPSAvailable){
					// While GPS is down, new OBD metres are copied into the GPS total, mirroring
					// the GPS-to-OBD copy in addLocation.
					mGPSDistance += mOBDDistance - mGPSBackupDistance;
					mGPSBackupDistance = mOBDDistance;
				}
			}	
		}
		
		setDistance(recalculatedSpeed);
	}

	@Override
	public void speedTimeout() {
		// A speed timeout is handled like a disconnect: OBD is marked down and future GPS
		// increments start feeding the OBD total.
		mOBDAvailable = false;
		synchronized (mWriteLock) {
			mOBDBackupDistance = mGPSDistance;
		}
		providerUnavailable();
	}

	@Override
	public void rawLocationChanged(Location location) {
		
	}

	@Override
	public void onConfigured() {
		if (mConnection!= null){
			// Starting the clock at the first request keeps the first reading's period from
			// spanning time before configuration.
			mLastSpeedRequest = System.nanoTime();
			mConnection.getProtocol().requestSpeed();
		}	
	}
	@Override
	public void clear() {
		super.clear();
		mDistance = 0;
		mLastLocation = null;
		mGPSDistance = 0;
		mGPSBackupDistance = 0;
		mOBDDistance = 0;
		mOBDBackupDistance = 0;
	}

	@Override
	public ConnectionService getConnectionService() {
		return mConnection;
	}

	@Override
	public void clearConncetionService() {
		// Replaces the connection with a fresh one built from the stored OBD address, and
		// reconnects only while tracking is started.
		if (mConnection != null){
			mConnection.stop();
			mConnection = null;
		}
		ensureConnection();
		if (isStarted())
			startOBD();
	}

	@Override
	public boolean isOBD(int provider) {
		// Checks only the OBD bit, so a mask of 3 also counts as OBD.
		return (provider & OBD) == OBD;
	}


}
