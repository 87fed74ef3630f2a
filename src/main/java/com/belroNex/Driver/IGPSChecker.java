package com.belroNex.Driver;

/**
 * Implemented by anything that can be asked to run a GPS spoofing check.
 */
public interface IGPSChecker {
    
    /** Run a GPS spoofing check. */
    public void spoofingCheck();
}
