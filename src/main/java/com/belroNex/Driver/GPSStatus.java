package com.belroNex.Driver;

/**
 * Possible values for whether GPS is available or not.
 *
 */
public enum GPSStatus {
    
    /** GPS signal is available. */
    AVAILABLE,
    
    /** GPS signal is not available. */
    NOTAVAILABLE, 
    
    /** The GPS is available, but there are no satelites available. */
    AVAILABLE_NO_SATELITES
}
