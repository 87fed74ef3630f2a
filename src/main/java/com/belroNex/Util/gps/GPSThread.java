/*
 * Runs its own looper thread that receives Android location and GPS status updates and turns them
 * into filtered fixes for a belroNexLocationListener. run prepares the looper and registers
 * everything in setup while holding the thread's lock, then loops until close quits the looper.
 * close takes the same lock, so a close before setup makes run return without registering. Each
 * live fix passes the mock checker, the network-provider switch, the raw callback, timestamp
 * correction and the filter chain, and the result goes to onLocationChanged.
 */
package com.belroNex.Util.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.gps.filters.DefaultGPSFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("MissingPermission")
public class GPSThread extends Thread {
	private static final int THREAD_PRIORITY = 5;
	
	/**
	 * Set by the first live fix; the clock offset is measured once per thread.
	 */
	private boolean mGpsClockOffsetChecked = false;
	/**
	 * Milliseconds added to each later fix time; always zero or negative.
	 */
	private long mGpsClockOffset = 0;

	private LocationManager mLocationManager;
	private final belroNexLocationListener mLocationListener;
	private final GpsStatus.Listener mGPSLocationListener;
	private long mMinTime;
	private float mMinDistance;
	private Context mContext;
	private Looper mLooper;
	private boolean mClosed = false;

	private Location mLastLocation;

	/**
	 * Copy-on-write so the looper thread can iterate the filters while close clears the list from
	 * another thread.
	 */
	private final List<IGPSFilter> mFilters = new CopyOnWriteArrayList<IGPSFilter>();
	private final GPSLogger mLogger;
	private MockChecker mMockChecker;

	public GPSThread(Context context, long updateTime, float updateDistance,
		belroNexLocationListener locationListener, GpsStatus.Listener gpsLocationListener) {
		mContext = context;
		mLocationListener = locationListener;
		mGPSLocationListener = gpsLocationListener;
		mMinTime = updateTime;
		mMinDistance = updateDistance;

		mFilters.add(new DefaultGPSFilter(PushedConfig.getInstance().getDistanceCalculatorAccuracy()));
		mLogger = new GPSLogger(context);
		mMockChecker = new MockChecker(context);
	}

	@Override
	public void run() {
		setPriority(THREAD_PRIORITY);
		Looper.prepare();
		synchronized (this) {
			// close ran first: leave without registering listeners or entering the loop.
			if (mClosed) return;
			mLooper = Looper.myLooper();

			setup();
		}
		// Blocks, dispatching the location callbacks on this thread, until close quits the looper.
		Looper.loop();
	}

	private void setup() {
		System.out.println("SETUP LISTENERS");

		if (mLocationManager == null)
			mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (mLocationManager == null) {
			return;
		}
		
		// Hands the cached GPS fix straight to both callbacks, unfiltered, so listeners have a
		// position before the first live update.
		Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(location != null) {
			mLastLocation = location;
			if(mMockChecker != null) mMockChecker.process(location);
			
			if(mLocationListener != null)	mLocationListener.onLocationChanged(location);
			if(mLocationListener != null)	mLocationListener.onRawLocationChanged(location);
		}
		// Updates are delivered on this thread's looper, so all processing below runs here.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mMinTime, mMinDistance, mOwnLocationListener, mLooper);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) // refused from Android 12 on (UnsupportedOperationException)
			mLocationManager.addGpsStatusListener(mOwnGPSStatusLocationListener);
		if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mMinTime, mMinDistance, mOwnLocationListener, mLooper);
		}
		// The cached network fix still replaces mLastLocation and passes the mock check, but
		// reaches the listener only when the pushed config allows the network provider.
		location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			mLastLocation = location;
			if (mMockChecker != null) mMockChecker.process(location);

			if(PushedConfig.getInstance().isGpsNetworkProviderEnabled()) {
				if(mLocationListener != null)	mLocationListener.onLocationChanged(location);
				if(mLocationListener != null)	mLocationListener.onRawLocationChanged(location);
			}
		}
	}
	
	private void LogLocation(String tag, Location location) {
		// Writes one tab-separated record (T, latitude, longitude, accuracy, speed) to the log
		// file named by tag.
		Log(tag, String.format("T\t%s\t%s\t%s\t%s",
			Double.toString(location.getLatitude()),
			Double.toString(location.getLongitude()),
			Float.toString(location.getAccuracy()),
			Float.toString(location.getSpeed())));
	}
	
	private void Log(String name, String data) {
		if(mLogger != null) {
			mLogger.addLog(name, data);
		}
	}
	
	private void processLocation(Location location, Location previousLocation) {
		// Each filter gets the previous filter's output and the same previous fix; a null result
		// stops the chain.
		for(IGPSFilter filter : mFilters) {
			location = filter.filter(location, previousLocation);
			if(location == null) {
				break;
			}
		}
		// A dropped fix leaves mLastLocation unchanged, yet the listener is still called, with
		// null.
		if (location != null) {
			mLastLocation = location;
		}
		
		if(mLocationListener != null) {
			mLocationListener.onLocationChanged(location);
		}
	}

	public boolean isEnabled() {
		if(mLocationManager == null) {
			return false;
		}
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	public synchronized void close() {
		if(mLocationManager != null) {
			mLocationManager.removeUpdates(mOwnLocationListener);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S)
				mLocationManager.removeGpsStatusListener(mOwnGPSStatusLocationListener);
		}

		// With the checker gone, isSpoofedLocation returns false after close.
		mMockChecker = null;
		mFilters.clear();
		
		mClosed = true;
		// Quitting ends Looper.loop in run; if the looper is not set yet, mClosed stops run at its
		// check instead.
		if (mLooper != null) mLooper.quit();
	}

	private GpsStatus.Listener mOwnGPSStatusLocationListener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int status) {
			if (mGPSLocationListener != null) {
				mGPSLocationListener.onGpsStatusChanged(status);
			}
		}
	};

	private LocationListener mOwnLocationListener = new LocationListener() {
		// Called when a new location is found.
		public void onLocationChanged(Location location) {
			if (location == null) return;

			// Mock checking sees every fix, including network fixes dropped just below.
			if(mMockChecker != null)  {
				mMockChecker.process(location);
			}
			if(!PushedConfig.getInstance().isGpsNetworkProviderEnabled() && LocationManager.NETWORK_PROVIDER.equalsIgnoreCase(location.getProvider())) {
				return;
			}

			// The raw callback is called before time correction and filtering.
			if (mLocationListener != null) {
				mLocationListener.onRawLocationChanged(location);
			}

			long utcTime = System.currentTimeMillis();

			// A fix without a time gets the current system time.
			if (location.getTime() == 0) {
				location.setTime(utcTime);
			}

			// GPS clock offset check: on the first fix, detect a GPS clock running ahead of system
			// time and keep the offset
			if (mGpsClockOffsetChecked == false) {
				long gpsTime = location.getTime();
				// Only a GPS clock more than 3000 ms ahead counts. Example: gpsTime 1,000,010,000
				// and utcTime 1,000,000,000 give an offset of -10,000, shifting this and every
				// later fix back 10 seconds. A clock behind system time is left alone.
				if (gpsTime > (utcTime + 3000)) {
					mGpsClockOffset = utcTime - gpsTime;
				} else {
					mGpsClockOffset = 0;
				}
				mGpsClockOffsetChecked = true;

				System.err.println("GPS clock offset check: gpsTime: " + gpsTime + " utcTime: " + utcTime + " (diff: " + (Math.abs(gpsTime - utcTime)) + ") => delta: " + mGpsClockOffset);

			}

			if (mGpsClockOffset != 0) {
				long fixedTime = location.getTime();
				location.setTime(fixedTime + mGpsClockOffset);
			}

			processLocation(location, mLastLocation);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			if(mLocationListener != null)	mLocationListener.onStatusChanged(provider, status, extras);
		}

		public void onProviderEnabled(String provider) {
			if (mLocationListener != null)	mLocationListener.onProviderEnabled(provider);
		}

		public void onProviderDisabled(String provider) {
			if(mLocationListener != null)	mLocationListener.onProviderDisabled(provider);
		}
	};
	
	public Iterable<GpsSatellite> getSatellites() {
		if(mLocationManager == null) {
			return null;
		}
		// Returns null while setup has not obtained a LocationManager.
		return mLocationManager.getGpsStatus(null).getSatellites();
	}
	
	public boolean clearAiding() {
		// Sends the extra command named by the string resource to the GPS provider; returns false
		// without a LocationManager.
		return mLocationManager != null ? mLocationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, mContext.getString(R.string.delete_aiding_data_command), null) : false;
	}

	public boolean requiresRestart(long minTime, float minDistance) {
		// The intervals are fixed at construction, so applying a different pair needs a new
		// GPSThread.
		return this.mMinTime != minTime || minDistance != this.mMinDistance;
	}

	public float getMinDistance() {
		return mMinDistance;
	}

	public long getMinTime() {
		return mMinTime;
	}

	public boolean isSpoofedLocation() {
		return mMockChecker != null && mMockChecker.isSpoofedLocation();
	}
}
