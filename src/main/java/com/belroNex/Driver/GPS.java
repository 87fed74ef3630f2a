/*
 * Keeps the latest location, raw location and satellite counts reported by a GPSThread, and passes
 * them on to registered IGPSRunnable listeners. initialize must supply the context and checker
 * before start or setUpdateInterval builds the thread, which calls back into this object as both
 * its location listener and its GPS status listener. Location and raw-location updates reach each
 * listener as a task on a cached thread pool, while availability changes call listeners directly
 * on the reporting thread. Every fan-out iterates a copy of the list taken under mListenersLock.
 * Satellite events recount satellites to report availability, and provider loss or stopped GPS
 * reports it unavailable.
 */
package com.belroNex.Driver;

import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationProvider;
import android.os.Bundle;
import android.widget.Toast;

import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.gps.GPSThread;
import com.belroNex.Util.gps.belroNexLocationListener;
import com.belroNex.Views.MapsView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tracks GPS location and satellite status and forwards updates to registered listeners.
 */
public class GPS implements belroNexLocationListener, GpsStatus.Listener
{
	/** Last known locations **/
	private Location mLastLocation;
	/**
	 * Set with each location and cleared on unavailability, so AVAILABLE is passed on as
	 * onAvailable only once a location has arrived since the last loss.
	 */
	private Location mLastStatusLocation;
	private Location mLastRawLocation;
	private Context mContext;
	/** GPS listeners managed by calling {@link #addActionListener(IGPSRunnable)} **/
	private final List<IGPSRunnable> mListeners = new LinkedList<IGPSRunnable>();
	private final Object mListenersLock = new Object();
	/** GPS thread management **/
	private GPSThread mLocationThread;
	private boolean mStarted = false;
	/**
	 * Creates threads as needed; each location update becomes one task per listener.
	 */
	private ExecutorService mListenerExecutor = Executors.newCachedThreadPool();
	private int mSatsInView;
	private int mSatsUsed;
	private IGPSChecker mChecker;
	
	private GPSStatus mAvailable = GPSStatus.NOTAVAILABLE;

	/** Adds an listener to the listener list
	* @param listener the listener that should be added
	*/
	public void addActionListener(IGPSRunnable listener)
	{
		synchronized (mListenersLock)
		{
			// Duplicate registrations are ignored, so each listener is notified once per event.
			if(!mListeners.contains(listener))
				mListeners.add(listener);
		}
	}
	
	/** Removes an existing listener 
	* @param listener the listener that should be removed
	*/
	public void removeActionListner(IGPSRunnable listener)
	{		
		synchronized (mListenersLock) 
		{						
			mListeners.remove(listener);
		}
	}

	public void setUpdateInterval(long minTime, float minDistance)
	{
		// check if params require a restart
		if(mLocationThread == null || mLocationThread.requiresRestart(minTime, minDistance))
		{
			// pause closes the old thread and clears mStarted, so the start call below is not
			// skipped and runs the new thread.
			pause();
			mLocationThread = new GPSThread(mContext, minTime, minDistance, this, this);
			start();
		}
	}	
	
	public boolean isEnabled()
	{
		if (mLocationThread == null)
		{
			return false;
		}
		
		boolean enabled = mLocationThread.isEnabled();
		// A disabled provider also opens the system location settings as a side effect.
		if( !enabled )
			startGPSSettings();
		
		return enabled;
	}
	
	public double getLat()
	{
		// Without a location, latitude and longitude read 0.0 and the other getters read -1.
		return mLastLocation == null ? 0.0 : mLastLocation.getLatitude();
	}
	
	public double getLng()
	{
		return mLastLocation == null ? 0.0 : mLastLocation.getLongitude();
	}
	
	public double getAccuracy()
	{
		return mLastLocation == null ? -1 : mLastLocation.getAccuracy();
	}
	
	public float getSpeed()
	{
		return mLastLocation == null ? -1 : mLastLocation.getSpeed();
	}
	
	public float getBearing()
	{
		return mLastLocation == null ? -1 : mLastLocation.getBearing();
	}
	
	public double getAltitude()
	{
		return mLastLocation == null ? -1 : mLastLocation.getAltitude();
	}
		
	/** Starts the GPS services **/
	public void start()
	{
		System.out.println("STARTING DISTANCE PROVIDER GPS");
		
		if(mStarted)
			return;
		
		mStarted = true;
		
		// Without a prior setUpdateInterval, the default interval 1000 and distance 10 are used.
		if (mLocationThread == null)
			mLocationThread = new GPSThread(mContext, 1000, 10, this, this);
		
		mLocationThread.start();
	}
	
	public void initialize(Context context, IGPSChecker checker) 
	{
		mContext = context;
		mChecker = checker;
	}

	public void pause()
	{
		if(mLocationThread != null)
		{
			mLocationThread.close();
		}
		
		mStarted = false;
	}
	
	public void stop()
	{
		pause();
		
		synchronized (mListenersLock)
		{			
			mListeners.clear();
		}
		
		// mLastRawLocation is not cleared here, so getLastRawLocation can still return it after
		// stop.
		mContext = null;
		mChecker = null;
		mLastLocation = null;
	}

	public void onLocationChanged(Location location)
	{
		if(location == null)
		{
			return;
		}
		
		mLastLocation = location;
		mLastStatusLocation = location;
		
		locationChanged(location);
		
		// MapsView is updated on the caller's thread after the listener tasks are queued, not
		// through the pool.
		if( MapsView.Instance != null )
			MapsView.Instance.LocationChanged(location.getLatitude(), location.getLongitude());
	} 

	private void locationChanged( final Location location)
	{
		if (location == null) return;
		
		ArrayList<IGPSRunnable> threadListeners;
		synchronized (mListenersLock)
		{
			threadListeners = new ArrayList<IGPSRunnable>(mListeners);
		}
		for (final IGPSRunnable listener : threadListeners)
		{
			if (listener != null)
			{
				// The location travels as the runnable's data and is cast back when the task runs,
				// so listeners receive updates off the caller's thread and possibly out of order.
				mListenerExecutor.submit(new WeakRunnable<GPS>( this, location ) {
					public void run() 
					{
						listener.locationChanged((Location)mData);
					}
				});
			}
		}
	}
	
	private void onAvailable(GPSStatus status) 
	{
		mAvailable = status;
		
		if( mListeners == null )
			return;

		ArrayList<IGPSRunnable> threadListeners;
		synchronized (mListenersLock) 
		{
			threadListeners = new ArrayList<IGPSRunnable>(mListeners);
		}
		for (IGPSRunnable listener : threadListeners) 
		{
			if (listener != null) 
			{
				// Example: AVAILABLE with no location since the last loss still reaches listeners
				// as onUnavailable.
				if ( mAvailable == GPSStatus.AVAILABLE && mLastStatusLocation != null )
					listener.onAvailable();
				else
					listener.onUnavailable();	
			}
		}
	}

	private void onUnavailable() 
	{
		mAvailable = GPSStatus.NOTAVAILABLE;
		
		if( mListeners == null )
			return;
		
		mLastStatusLocation = null;

		ArrayList<IGPSRunnable> threadListeners;
		synchronized (mListenersLock) 
		{
			threadListeners = new ArrayList<IGPSRunnable>(mListeners);
		}
		for (IGPSRunnable listener : threadListeners) 
		{
			if (listener != null) 
				listener.onUnavailable();
		}
	}
	
	public GPSStatus getStatus()
	{
		return mAvailable;
	}
	
	public void onProviderDisabled(String provider) 
	{
		onUnavailable();
		
		// The spoofing check runs after listeners have been told the provider is gone.
		if( mChecker != null )
			mChecker.spoofingCheck();
	}

	public void onProviderEnabled(String provider) 
	{
		reportSatellites();
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{	
		// Any other provider status, such as out of service or temporarily unavailable, is
		// reported as unavailable.
		if(status == LocationProvider.AVAILABLE) 		
			reportSatellites();
		else 
			onUnavailable();
	}
	
	
	/**
	 * Starts Settings activity for GPS
	*/
	private void startGPSSettings()
	{
		if (mContext != null)
		{
			/**
			 * Load Activity
			 */
			Intent myIntent = new Intent(
					android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(myIntent);
		}
	}

	public Location getLastLocation()
	{
		return mLastLocation;
	}

	public boolean isSpoofedLocation()
	{
		return mLocationThread == null ? false : mLocationThread.isSpoofedLocation();
	}

	public void rest()
	{
		pause();
		// Needs a prior thread and context: aiding data is cleared through the paused thread, and
		// the replacement keeps its interval and distance.
		if( mLocationThread.clearAiding() )
			Toast.makeText(mContext, mContext.getString(R.string.delete_aiding_data_success), Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(mContext, mContext.getString(R.string.delete_aiding_data_failure), Toast.LENGTH_SHORT).show();
		mLocationThread = new GPSThread( mContext, mLocationThread.getMinTime(), mLocationThread.getMinDistance(), this, this );
		start();
	}

	@Override
	public void onGpsStatusChanged(int event) 
	{
		switch(event)
        {
            case GpsStatus.GPS_EVENT_STARTED:                
            	reportSatellites();
            	break;
			case GpsStatus.GPS_EVENT_STOPPED:
                
				// GPS not avail, so report as soon as possible  
				onUnavailable();
            	
            	break;
            // A first fix changes nothing here; availability follows from satellite status events.
            case GpsStatus.GPS_EVENT_FIRST_FIX:          
            	break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                reportSatellites();
                break;
        }	
	}

	private void reportSatellites()
	{
		try
		{
			// Counts are reset before iterating; if the thread is missing or iteration throws, the
			// exception is printed, the counts stay at whatever was reached, and no status is
			// reported.
			mSatsInView = 0;
	        mSatsUsed = 0;
	        Iterable<GpsSatellite> sats = mLocationThread.getSatellites();
	        for (GpsSatellite sat : sats)
	        {
	        	++mSatsInView;
	            if(sat.usedInFix())
	            	++mSatsUsed;
	       }
		
			// Satellites in view but none used in a fix report AVAILABLE_NO_SATELITES, which
			// listeners receive as onUnavailable.
			onAvailable(mSatsUsed == 0 ?  GPSStatus.AVAILABLE_NO_SATELITES : GPSStatus.AVAILABLE);
		} catch (Exception ex)
	      {
			ex.printStackTrace();
	      }
	}

	public int getSatellitesInUse()
	{
		return mSatsUsed;
	}

	public int getSatellitesInView()
	{
		return mSatsInView;
	}

	@Override
	public void onRawLocationChanged(final Location location) 
	{
		if(location == null)
		{
			return;
		}		
		
		mLastRawLocation = location;
		
		ArrayList<IGPSRunnable> threadListeners;
		synchronized (mListenersLock)
		{
			threadListeners = new ArrayList<IGPSRunnable>(mListeners);
		}
		for (final IGPSRunnable listener : threadListeners)
		{
			if (listener != null)
			{
				mListenerExecutor.submit(new WeakRunnable<GPS>( this, location ) {
					public void run() 
					{
						listener.rawLocationChanged((Location)mData);
					}
				});
			}
		}
	}
	
	public Location getLastRawLocation()
	{
		// Falls back to the filtered location until the first raw update arrives.
		if( mLastRawLocation == null )
			return getLastLocation();
		return mLastRawLocation;
	}
}
