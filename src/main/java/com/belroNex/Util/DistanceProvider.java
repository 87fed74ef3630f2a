/*
 * Base class for distance sources: it keeps a duplicate-free list of listeners, tracks a started
 * flag, and fans out movement and availability events to each listener. Subclasses report movement
 * through setMovment, which zeroes the distance while not started. It also stores the
 * straight-line settings passed in from bookings.
 */
package com.belroNex.Util;

import java.util.LinkedList;
import java.util.List;

public abstract class DistanceProvider implements IDistanceProvider{
    /**
     * Meters a GPS fix must move from the anchor before it counts while not moving.
     */
    public static final int RECORDING_DISTANCE_INTERVAL = 10;
    public static final int RECORDING_GPS_ACCURACY = 10;
    public static final double GPS_MAX_NO_MOVEMENT_SPEED = 1.0;
    /**
     * Speed above which an OBD reading counts as moving.
     */
    public static final double OBD_MAX_NO_MOVEMENT_SPEED = 3.6;

    private List<IDistanceProviderListener> mListeners = new LinkedList<IDistanceProviderListener>();
    private boolean mStarted;
    
    protected int mMeterStraightLineDistance;
    protected int mMeterStraightLineDeviation;
    
    public DistanceProvider() {
        mStarted = false;
    }

    @Override
    public void addListener(IDistanceProviderListener callback) {
        // A listener added twice is kept once, so it receives each event once.
        if(mListeners.contains(callback) == false)
            mListeners.add(callback);
    }
    
    @Override
    public void removeListener(IDistanceProviderListener callback) {
        if(mListeners.contains(callback))
            mListeners.remove(callback);
    }
    
    @Override
    public void start() {
        mStarted = true;
    }
    
    @Override
    public void stop() {
        mStarted = false;
    }

    @Override
    public void clear() {
        
    }

    protected void onMovement(float distance, float speed, Object data){
        if(mListeners != null)
            for (IDistanceProviderListener listner : mListeners) {
                listner.onMovement(distance, speed, data);
            }
    }
    
    protected void onProviderAvailable(int provider){
        if(mListeners != null)
            for (IDistanceProviderListener listner : mListeners) {
                listner.onAvailable(provider);
            }
        
    }
    
    protected void onProviderUnavailable(int provider){
        if(mListeners != null)
            for (IDistanceProviderListener listner : mListeners) {
                listner.onUnavailable(provider);
            }
    }
    
    
    protected void setMovment(float distance, float speed, Object data){
        // Speed still reaches listeners while stopped; only the distance becomes 0.
        onMovement(isStarted() ? distance : 0, speed, data);
    }
    
    public boolean isStarted(){
        return mStarted;
    }

    @Override
    public void setStraightLineConfigs(int distanceFromStart, int devianse) {
        mMeterStraightLineDistance = distanceFromStart;
        mMeterStraightLineDeviation = devianse;
    }
}
