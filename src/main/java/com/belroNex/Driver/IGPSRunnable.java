package com.belroNex.Driver;

import android.location.Location;

/**
 * Holds GPS callback functions.
 *
 */
public interface IGPSRunnable {
    
    /** The GPS has become available. */
    public void onAvailable();
    
    /** The GPS has become unavailable. */
    public void onUnavailable();

    /** The location has changed. */
    public void locationChanged(Location location);
    
    /** The raw GPS location has changed. */
    public void rawLocationChanged(Location location);
}
