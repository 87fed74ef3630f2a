/*
 * Counts down a driver's remaining driving time and logged-in time in seconds, reports each status
 * change to the activity's API, and forces a logout when either allowance runs out. setStats loads
 * the allowances, and initialize binds the activity weakly and creates a Handler on its looper;
 * both must run before update. Going Online posts a timer for the remaining logged-in time, going
 * Booked posts one for the remaining driving time, and stopping a timer subtracts the elapsed
 * seconds from its allowance. When a timer fires while the driver is Booked, the logout is
 * deferred to the next status change.
 */
package com.belroNex.Driver;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.DateUtil;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.domain.driver.model.DriverStatus;

import java.lang.ref.WeakReference;

public class DriverStats
{
	/**
	 * Seconds left; while a value is negative, no timer is posted for that allowance.
	 */
	private long mDrivingRemaining = 0;
	private long mLoggedinRemaining = 0;
	/**
	 * Start times, in seconds, of the running online and booked periods; 0 marks a period that is
	 * not running.
	 */
	private long mLastOnline; 
	private long mLastBooked;
	private WeakReference<belroNexActivity> mService;
	private DriverStatus mStatus;
	private Handler mTimersHandler;
	private LogoutRunnable mOnlineRunnable = new LogoutRunnable(this);
	private LogoutRunnable mBookedRunnable = new LogoutRunnable(this);
	private static DriverStats mInstance = new DriverStats();
	/**
	 * Set when a timer fired during a booking, so the next status change logs out instead of being
	 * reported.
	 */
	private boolean mLoggedout;
	
	public static DriverStats getInstance()
	{
		return mInstance;
	}
	
	/**
	 * After this, getInstance returns null.
	 */
	public static void clearInstance()
	{
		if( mInstance != null )
			mInstance.destroy();
		mInstance = null;
	}
	
	private DriverStats()
	{
		mStatus = DriverStatus.Offline;
	}
	
	public void setStats(long drivingSeconds, long loggedinSeconds)
	{
		mDrivingRemaining = drivingSeconds;
		mLoggedinRemaining = loggedinSeconds;
		mLastOnline = 0;
		mLastBooked = 0;
		mLoggedout = false;
	}
	
	private void destroy()
	{
		if( mTimersHandler != null )
		{
			mTimersHandler.removeCallbacks(mOnlineRunnable);
			mTimersHandler.removeCallbacks(mBookedRunnable);
		}
		mService = null;
	}
	
	public void initialize(belroNexActivity service)
	{
		mService = new WeakReference<belroNexActivity>(service);
		mTimersHandler = new Handler(service.getLooper());
	}

	public void update(DriverStatus status)
	{
		if( status != mStatus )
		{
			// A pending logout takes priority; the new status is neither reported nor stored.
			if( mLoggedout )
			{
				logout( true );
				return;
			}
				
			if( mService.get() != null && mService.get().API() != null )
			{
				long time = mService.get().API().getCurrentTime() / 1000;
				mService.get().API().stats( getAction( status ), time, 0, null );
				updateStats(status, time);
			}
			mStatus = status;
		}
	}

	private void updateStats(DriverStatus status, long time)
	{
		switch( status )
		{
			case Online:
				stopBooked( time );
				startOnline( time );
				break;
			// The online timer keeps running while booked, so logged-in time still counts down
			// during a booking.
			case Booked:
				startBooked( time );
				break;
			case Offline:
			default:
				stopBooked( time );
				stopOnline( time );
		}
	}

	private void startOnline(long time)
	{
		stopOnline( time );
		if( mLoggedinRemaining < 0)
			return;
		
		mLastOnline = time; 
		mTimersHandler.postDelayed(mOnlineRunnable, mLoggedinRemaining * 1000);
	}

	/**
	 * Example: online from 1000 with 600 remaining and stopped at 1200 leaves 400.
	 */
	private void stopOnline(long time)
	{
		if( mLastOnline != 0 )
		{
			mLoggedinRemaining -= (time - mLastOnline);
			mLastOnline = 0;
		}
		mTimersHandler.removeCallbacks(mOnlineRunnable);
	}	
	
	private void startBooked(long time)
	{
		if( mDrivingRemaining < 0)
			return;
		
		mLastBooked = time; 
		mTimersHandler.postDelayed(mBookedRunnable, mDrivingRemaining * 1000);
	}

	private void stopBooked(long time)
	{
		if( mLastBooked != 0 )
		{
			mDrivingRemaining -= (time - mLastBooked);
			mLastBooked = 0;
		}
		mTimersHandler.removeCallbacks(mBookedRunnable);
	}

	private String getAction(DriverStatus status)
	{
		switch( status )
		{
			case Online:
				return "ON";
			case Booked:
				return "BOOKED";
			case Offline:
			default:
				return "OFF";
		}
	}
	
	private static class LogoutRunnable implements Runnable 
	{   
	    private WeakReference<DriverStats> mParent;  
	    
		public LogoutRunnable(DriverStats parent) 
		{
			super();
			mParent = new WeakReference<DriverStats>( parent );
		}
	      
	    @Override
	    public void run()
	    { 
	    	mParent.get().logout( false );
	    }
	    
		@Override
		protected void finalize() throws Throwable 
		{
			clear();
			super.finalize();
		}

		private void clear() 
	    { 
	    	if( mParent != null )
	    		mParent.clear();
	    	mParent = null;
	    } 
	}

	private void logout( boolean logout )
	{
		// Each end time is start plus remaining, so stopping there leaves the allowance at 0; e.g.
		// booked at 1000 with 300 left gives 1300, and 300 - (1300 - 1000) = 0. With no period
		// running, the start is 0 and nothing is subtracted.
		long time = mLastBooked + mDrivingRemaining;
		stopBooked( time );
		time = mLastOnline + mLoggedinRemaining;
		stopOnline( time );
		
		if( mStatus != DriverStatus.Booked || logout )
		{
			if( mService.get() != null && mService.get().API() != null )
			{
				final long logoutTime = mService.get().API().logout( false, false );
				
				mStatus = DriverStatus.Offline;
				mService.get().runOnUiThread( new WeakRunnable<DriverStats>( this ) {
					public void run() 
					{
						// Adds the pushed off period, scaled by 1000, to the logout time returned
						// by the API, and shows that date and time in the dialog.
						long date = logoutTime + PushedConfig.getInstance().getOff() * 1000L;
						
		  				new AlertDialog.Builder( (Context) mService.get() )
		  				.setIcon(android.R.drawable.ic_dialog_alert)
		  				.setTitle(R.string.regulations_failed_title)
		  				.setMessage( String.format( mService.get().getString(R.string.regulations_failed_message), DateUtil.format( date, ClientConfig.getInstance().getDateFormat() ), DateUtil.format( date, ClientConfig.getInstance().getTimeFormat() ) ) )
		  				.setPositiveButton(R.string.regulations_failed_ok, null)
		  				.show();
	  					
	 				}	
	 			});
			}
		}
		else
			mLoggedout = true;
	}
}
