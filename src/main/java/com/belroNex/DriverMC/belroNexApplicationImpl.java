package com.belroNex.DriverMC;

import com.belroNex.Driver.belroNexApplication;

/**
 * This class is required for passing descendants application-level resources to the library
 *
 */
public class belroNexApplicationImpl extends belroNexApplication {
    /**
     * This function is required for passing application-level service class
     * to the library
     */
    @Override
    public Class getServiceClass() {
        // Each getter gives the library a subclass from this package, so the library uses these
        // classes with this application's resources instead of its own base types.
        return belroNexServiceImpl.class;
    }
    /**
     * This function is required for passing application-level activity class
     * to the library
     */
    @Override
    public Class getActivityClass() {
        // This must return the subclass declared here, which supplies the floating meter class.
        return belroNexActivityImpl.class;
    }
    /**
     * This function is required for passing application-level tracking activity class
     * to the library
     */
    @Override
    public Class getActiveBookingTrackingActivityClass() { return ActiveBookingTrackingActivityImpl.class; }
    /**
     * This function is required for passing application-level geofence transitions receiver class
     * to the library
     */
    @Override
    public Class getGeoFenceTransitionsReceiverClass() { return GeoFenceTransitionsReceiverImpl.class; }
}
