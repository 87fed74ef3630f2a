/*
 * Merges two distance sources, GPS fixes and OBD speed readings over a Bluetooth connection, into
 * movement events for the listeners of the base provider. GPS fixes arrive through locationChanged
 * and are turned into distance on a single-thread executor by addLocation. OBD speeds arrive
 * through speed() and are integrated over the time since the previous accepted reading. Each
 * source keeps its own available and moving flags, and a 3-second timer marks GPS unavailable when
 * fixes stop. The primary source reports distance, and the other source also reports while mBackup
 * says the primary is down; setDistance applies that choice.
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

public class ComposedDistancePrivider extends DistanceProvider implements IGPSRunnable, IOBDCommandListener, IConnectionServiceListener, IOBDDevice {
	public static final int GPS = 1;
	public static final int OBD = 2;
	
	private static final String TAG = DistanceProvider.class.getSimpleName();
	/**
	 * Service UUID handed to the Bluetooth connection when it opens the OBD link.
	 */
	private static final UUID OBD_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private belroNexActivity mService;
	/**
	 * Single thread, so GPS fixes are applied to mLastLocation one at a time and in the order they
	 * arrived.
	 */
	private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private boolean mGPSIsMoving = false;
    private boolean mGPSAvailable = false;
    private Location mLastLocation = null;
    private boolean mOBDIsMoving = false;
    private boolean mOBDAvailable = false;
    /**
     * Which source owns distance reporting; backup() and setDistance compare against it.
     */
    private int mPrimary = GPS; 
    /**
     * True while the primary source is down, letting setDistance pass readings from either source.
     */
    private boolean mBackup;
   

	/**
	 * System.nanoTime() of the last accepted OBD speed; speed() uses the gap since then as the
	 * integration interval.
	 */
	long mLastSpeedRequest = 0;
	private ConnectionService<OBDProtocol> mConnection;
	private int mLastSpeed;
	
	public ComposedDistancePrivider(belroNexActivity service, boolean gpsPrimary){
        mService = service;
        mService.GPS().addActionListener(this);
        // Must run before start(), because startOBD only acts on an existing connection.
        ensureConnection();
        mPrimary = gpsPrimary ? GPS : OBD;
    }
	
	private void ensureConnection() {
		System.out.println("STARTING DISTANCE COMPOSED");
		if(belroNexDriverPreference.getInstance().getOBDAddress()!= null){
		System.out.println("ADDRESS"+belroNexDriverPreference.getInstance().getOBDAddress());
		}else{
			System.out.println("ADDRESS NONE");
		}
		// Uses the address remembered by onConnected; the protocol gets this object as its
		// listener, so speed(), speedTimeout() and onConfigured() are called back here.
		mConnection = new BluetoothConnectionService<OBDProtocol>(mService, belroNexDriverPreference.getInstance().getOBDAddress(), "ODB 2", OBD_UUID, new OBDProtocol(this), null, 0);
        mConnection.addConnectionListener(this);
	}
	
	@Override
    public void start(){
		System.out.println("STARTING DISTANCE PROVIDER");
        super.start();
        mService.GPS().setUpdateInterval(0, 0);
        startOBD();
        startNoLocationTimer();
    }
    
    private void startOBD() {
    	System.out.println("WILL START DISTANCE PROVIDER OBD");
        // Only a disconnected link is started, so repeated start() calls do not reconnect a live
        // one.
        if(mConnection != null && mConnection.getConnectionState() == ConnectionState.DISCONNECTED){
            mOBDAvailable = false;
            // OBD counts as down until the first speed arrives, so GPS can report in the meantime
            // if OBD is primary.
            backup(OBD, true); 
            System.out.println("STARTING DISTANCE PROVIDER OBD");
            mConnection.start();
        }
    }
    
    @Override
    public void stop(){
        super.stop();
        System.out.println("STOPPING DISTANCE PROVIDER COMPOSED");
    }
    
    @Override
    public void destroy(){
        if(mConnection != null)
            mConnection.stop();
        
        if(mService != null && mService.GPS() != null)
            mService.GPS().addActionListener(this);
    }
    
    @Override
    public boolean isMoving(){
        // Either source seeing speed above its threshold counts as moving.
        return mGPSIsMoving || mOBDIsMoving;
    }
    
    @Override
    public void loadState(JSONObject jObj) {
        try {
            if(jObj.has("lllat")){
                mLastLocation = new Location("prev_state"); 
                mLastLocation.setLatitude(jObj.getDouble("lllat"));
                mLastLocation.setLongitude(jObj.getDouble("lllng"));
                mLastLocation.setSpeed((float) jObj.getDouble("lls"));
                mLastLocation.setAccuracy((float) jObj.getDouble("lla"));
            }
            // Read even without a saved location; a missing "lsr" key throws and ends the load
            // after any location was restored.
            mLastSpeedRequest = jObj.getLong("lsr");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void saveState(JSONObject jObj) {
        try {
            if(mLastLocation != null){
                jObj.put("lllat", mLastLocation.getLatitude());
                jObj.put("lllng", mLastLocation.getLongitude());
                jObj.put("lls", mLastLocation.getSpeed());
                jObj.put("lla", mLastLocation.getAccuracy());
            }
            jObj.put("lsr", mLastSpeedRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public boolean isAvailable() {
		return mGPSAvailable || mOBDAvailable;
	}

	@Override
	public void rawLocationChanged(Location loc) {
		
	}

	@Override
	public void locationChanged(Location location) {
		 System.out.println("DISTANCE PROVIDER NEW LOCATION");
        // A null fix is ignored entirely, so it neither restarts the no-location timer nor changes
        // availability.
        if(location != null){
            // Pushes back the 3-second timeout, so GPS stays available while fixes keep coming.
            startNoLocationTimer();
            boolean available = mGPSAvailable;
            mGPSAvailable = true;
            // Listeners hear about availability only on the change from unavailable to available.
            if(!available)
                providerAvailable();
            
            mGPSIsMoving = location.hasSpeed() && location.getSpeed() > GPS_MAX_NO_MOVEMENT_SPEED;
            
            // Once the executor is shut down, fixes still update the flags but add no distance.
            if(mExecutorService == null || mExecutorService.isShutdown() || mExecutorService.isTerminated())
                return;
            mExecutorService.submit(new WeakRunnable<DistanceProvider>(this, location) {
				@Override
				public void run() {
					ComposedDistancePrivider.this.addLocation((Location) mData, true);
				}
			});
        }
	}
	
	/**
	 * Posted by startNoLocationTimer; fires only if no fix restarted it within 3000 ms.
	 */
	private Runnable mNoLocationTimer = new WeakRunnable<DistanceProvider>(this) {
		@Override
		public void run() {
			mGPSAvailable = false;
			providerUnavailable();
		}
	};
	private void startNoLocationTimer(){
		// Removing first keeps a single pending timeout instead of one per fix.
		mService.getWorkeHandler().removeCallbacks(mNoLocationTimer);
		mService.getWorkeHandler().postDelayed(mNoLocationTimer, 3000);
	}

	@Override
	public void onAvailable() {
		mGPSAvailable = true;
        backup(GPS, false); 
		providerAvailable();
		startNoLocationTimer();
	}
	

	@Override
	public void onUnavailable() {
		mGPSAvailable = false;
        backup(GPS, true);
		providerUnavailable();
	}
	
	private void addLocation(Location location, boolean shouldRecord){
		System.out.println("DISTANCE PROVIDER ADD LOCATION");
        // A fresh fix means GPS is working, so if GPS is primary the backup mode ends.
        backup(GPS, false); 
        
        boolean available = mGPSAvailable;
        mGPSAvailable = true;
        if(!available)
            providerAvailable();
		
        if(isStarted()){
		
            Location lastLocation = mLastLocation;
            // First fix after start, clear or backup only sets the anchor and reports zero
            // distance.
            if (lastLocation == null) {
                insertLocation(location, true, shouldRecord);
                setDistance(GPS, 0, location.getSpeed());
                return;
			}
			
            
			float distance = location.distanceTo(lastLocation);
            
            // Short hops while not moving are reported as zero and the anchor is kept, so the
            // distance builds against it: fixes 4 m and 8 m from the anchor report 0, and one 12 m
            // away is reported as 12 and becomes the new anchor.
            if(distance < RECORDING_DISTANCE_INTERVAL && (!location.hasSpeed() || !(location.getSpeed() > GPS_MAX_NO_MOVEMENT_SPEED)))
                distance = 0;
            else
                insertLocation(location, false, shouldRecord);
                
            setDistance(GPS, distance, location.getSpeed());
        }
        else
            setDistance(GPS, 0, location.getSpeed());
	}
    
    private void backup(int provider, boolean backup){
        // Events from the non-primary source never change mBackup.
        if(provider == mPrimary){
            mBackup = backup;
            // Dropping the anchor stops the first fix after GPS resumes from reporting the whole
            // gap as one jump.
            if(mPrimary == GPS && mBackup)
                mLastLocation = null;
        }
    }
	
	private void setDistance(int provider, float distance, float speed){
        // During calibration OBD readings pass regardless of which source is primary.
        if(MeterCalibration.isCalibrating() && provider == OBD){
            setMovment(distance, speed, null);
            return;
        }
		if(provider == mPrimary || mBackup)
			setMovment(distance, speed, null);
	}
	
	private void insertLocation(Location l, boolean initial, boolean shouldRecord) {
		if (l == null) {
			Log.w(TAG, "Ignore insertLocation. loation is null.");
			return;
		}

		Location lastLocation = mLastLocation;
		// A fix with the same timestamp as the anchor is ignored, so duplicates do not move the
		// anchor.
		if (lastLocation != null && lastLocation.getTime() == l.getTime()) {
			Log.w(TAG, "Ignore insertLocation. location time same as last valid track point time.");
			return;
		}
			
		mLastLocation = l;
	}

	@Override
	public ConnectionService getConnectionService() {
		return mConnection;
	}

	@Override
	public void onConnecting() {}
	

	@Override
	public void onConnected() {
		if(mConnection!=null){
			// Remembers the connected device, so the next ensureConnection reconnects to it.
			belroNexDriverPreference.getInstance().setOBDAddress(((BluetoothConnectionService)mConnection).getID());
		}
		// Configuring the protocol leads to onConfigured, which starts the speed polling.
		config();
		providerAvailable();
	}
	
	private void config() {
		if(mConnection != null)
        mConnection.getProtocol().config();
	}

	@Override
	public void onDisconnected() {
		mOBDAvailable = false;
        backup(OBD, true);
		providerUnavailable();
	}
	
	
	
	private void providerUnavailable(){
	    // Builds a bit mask of the sources that are down, e.g. 1 when only GPS is down and 3 when
	    // both are.
	    int provider = 0;
	    if(!mOBDAvailable)
	        provider |= OBD;
        if(!mGPSAvailable)
            provider |= GPS;
	    onProviderUnavailable(provider);
	}
	
	private void providerAvailable(){
        int provider = 0;
        if(mOBDAvailable)
            provider |= OBD;
        if(mGPSAvailable)
            provider |= GPS;
        onProviderAvailable(provider);
    }

	@Override
	public boolean isOBD(int sensor) {
		// Tests the OBD bit, so a mask of 3 counts as OBD.
		return (sensor & OBD) == OBD;
	}

	@Override
	public void speed(int speed) {
		long time = System.nanoTime();
		long interval = time - mLastSpeedRequest;
		
		// Requests the next reading before any filtering, which keeps the polling loop running
		// even for ignored readings.
		if(mConnection != null)
		mConnection.getProtocol().requestSpeed();

		//filter out unwanted events
		if(speed == mLastSpeed && interval < 500000000) return;
		mLastSpeedRequest = time;
		mLastSpeed = speed;
		boolean available = mOBDAvailable;
		mOBDAvailable = true;
		if(!available)
			providerAvailable();
		
        backup(OBD, false); 
		mOBDIsMoving = speed > OBD_MAX_NO_MOVEMENT_SPEED;
        // Treats speed as km/h and interval as nanoseconds: 36 km/h over 500,000,000 ns gives
        // 36*5e8/3.6e9 = 5 m, and 36*0.277778 gives 10 m/s.
        setDistance(OBD, MeterCalibration.calibrateDistance(speed*interval/(3600f*1000000f)) , MeterCalibration.calibrateSpeed(speed*0.277778f));
	}
	
	@Override
	public void speedTimeout() {
		mOBDAvailable = false;
        backup(OBD, true);
		providerUnavailable();
	}

	@Override
	public void onConfigured() {
		if(mConnection != null){
		// Starts the first interval here, so the first speed reading measures distance from the
		// moment polling began.
		mLastSpeedRequest = System.nanoTime();
			mConnection.getProtocol().requestSpeed();
		}
	}
	
	@Override
	public void clear() {
		super.clear();
		mLastLocation = null;
	}

	@Override
	public void clearConncetionService() {
		if(mConnection != null){
			mConnection.stop();
			mConnection = null;
		}
		// Builds a new connection with the current stored address; it is started only while the
		// provider is running.
		ensureConnection();
		if(isStarted()){
			startOBD();
		}
	}

	
}
