/*
 * Accumulates the distance driven for one booking from the movement events of the activity's
 * distance provider and notifies registered Runnables after each update. Start decides whether a
 * booking qualifies, and either resumes the same booking or clears and restores saved provider
 * state for a new one. Movement events are queued on a single-thread executor, so addDistance
 * updates mDistance and saves state one event at a time. The state is stored as JSON keyed by
 * booking ID and written only when it changes.
 */
package com.belroNex.Util;

import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DistanceCalculator implements IDistanceProviderListener{
	private static final String TAG = "DistanceCalculator";
    public static final double MAX_NO_MOVEMENT_SPEED = 1.0;

    private IDistanceProvider mDistanceProvider;
	private belroNexActivity mService;
	private double mDistance = 0;
	private Booking mBooking;
    private boolean mStarted = false;
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Last JSON written to preferences, used to skip writes that would store the same text again.
     */
    private String mState = null;
	/**
	 * Copy-on-write, so callbacks can be added or removed while onChange is iterating.
	 */
	private List<Runnable> mListeners = new CopyOnWriteArrayList<Runnable>();
	
	
	public DistanceCalculator(belroNexActivity service){
		mService = service;
		
		mDistanceProvider = mService.getDistanceProvider();
		mDistanceProvider.addListener(this);
	}
	
	public void addListener(Runnable callback){
		mListeners.add(callback);
	}
	
	public void removeListner(Runnable callback){
		mListeners.remove(callback);
	}
	
	
	public boolean Start(Booking booking){
		// Only bookings with the meter disabled that are dropping off or have a pickup order above
		// 1 are measured; anything else returns false and changes nothing.
		if(booking != null &&
				 !booking.getMeterEnabled() && 
				 (booking.getStatus().equalsIgnoreCase("DROPPINGOFF") || booking.getPickupOrder() > 1) )
		{
			// The same booking resumes with its accumulated distance; a different one clears the
			// distance first.
			if(mBooking != null &&
					booking.getID() == mBooking.getID())
			{	
				mStarted = true;
				mDistanceProvider.start();
				setBooking(booking);
				return true;
			}else{
				
				clear();
				
				//NEW BOOKING
				setBooking(booking);
				// Must follow setBooking, because loadState compares the saved "bi" with
				// mBooking's ID.
				loadState();
				mStarted = true;
				mDistanceProvider.start();
                return true;
			}
		}
        return false;
	}
	
	private void loadState(){
	    try {
            String savedState = belroNexDriverPreference.getInstance().getMeterState(true);
            if(savedState != null && savedState.length() != 0){
                JSONObject jObj = new JSONObject(savedState);
                // State saved for a different booking is ignored.
                if(jObj.optInt("bi") == mBooking.getID())
                    mDistanceProvider.loadState(jObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	private void saveState(){
	    try {
            if(mBooking == null)
                return;
            
            JSONObject jObj = new JSONObject();
            jObj.put("bi", mBooking.getID());
            mDistanceProvider.saveState(jObj);
            String state = jObj.toString();
            if(!state.equalsIgnoreCase(mState)){
                mState = state;
                belroNexDriverPreference.getInstance().setMeterState(true, state);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	public void Stop(){
		mStarted = false;
		mDistanceProvider.stop();
		
	}
	
	private void setBooking(Booking booking) {
		mBooking = booking;
		
		if(mDistanceProvider != null && mBooking != null)
		    mDistanceProvider.setStraightLineConfigs(mBooking.getConfig().getMeterStraightLineDistance(), mBooking.getConfig().getMeterStraightLineDeviation());
	}

	private void clear (){
		if(mDistanceProvider != null)
		    mDistanceProvider.clear();
		mDistance = 0;
		mBooking = null;
		mStarted = false;
	}
	
	public boolean isMoving() {
        return mDistanceProvider != null && mDistanceProvider.isMoving();
    }
	
	
	//DISTANCE RUNNABLE
	private void addDistance(float distance, float speed, Object data){
        if(!mStarted)
            return;
		// Zero or negative distance adds nothing but still saves state and notifies listeners.
		if(distance > 0)
			mDistance += distance;
		saveState();
		onChange();
	}
	
	private static class MovementRunnable extends WeakRunnable<DistanceCalculator>{
		float distance;
		float speed;
		Object data;
		public MovementRunnable(DistanceCalculator parent, float distance, float speed, Object data){
			super(parent);
			this.distance = distance;
			this.speed = speed;
			this.data = data;
		}
		
		@Override
		public void run() {
			DistanceCalculator parent = mParent.get();
			parent.addDistance(distance, speed, data);
		}
	};
	
	@Override
	public void onMovement(float distance, float speed, Object data){
        if(!mStarted)
            return;
        // After destroy shuts the executor down, events are dropped.
        if(mExecutorService == null || mExecutorService.isShutdown() || mExecutorService.isTerminated())
            return;
        mExecutorService.submit(new MovementRunnable(this, distance, speed, data));
	}
	
	@Override
	public void onAvailable(int provider) {}
	
	@Override
	public void onUnavailable(int provider) {}

	private void onChange(){
		if(mListeners != null)
			for (Runnable listner : mListeners) {
				if(listner != null)
					listner.run();
			}
	}
	
	// GETTERS
	public boolean isStarted(){
		return mStarted;
	}
	
	public int getMeters(){
		return (int)mDistance;
	}

	public double getDistance() {
		// Truncates to whole meters first: 1609.9 m becomes 1609, giving 1.609 in KM or about
		// 0.99977 miles otherwise.
		int dis =  (int)mDistance;
		if(ClientConfig.getInstance().getDistanceUnits().compareToIgnoreCase("KM") == 0){
			return  dis /1000.0;
		}else{
			return dis * 0.000621371192;
		}
	}
	
	public static String getDate(long milliSeconds, String dateFormat)
	{
	    // Create a DateFormatter object for displaying date in specified format.
	    SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

	     return formatter.format(new Date(milliSeconds));
	}

	public Booking getBooking() {
		return mBooking;
	}
	
	public void destroy(){
		// Resets the distance and booking before detaching, so a later call sees no booking.
		clear();
		if(mDistanceProvider != null)
			mDistanceProvider.removeListener(this);
		
		mDistanceProvider = null;
		
		if(mExecutorService != null)
			mExecutorService.shutdown();
	}
}
