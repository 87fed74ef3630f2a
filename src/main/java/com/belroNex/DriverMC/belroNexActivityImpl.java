package com.belroNex.DriverMC;

import com.belroNex.Driver.belroNexActivity;

import wei.mark.standout.StandOutWindow;

/**
 * This class is required for passing descendants application-level resources to the library
 *
 */
public class belroNexActivityImpl extends belroNexActivity {
    /**
     * This function is required for passing application-level floating class
     * to the library
     */
    @Override
    public Class<? extends StandOutWindow> getFloatingClass() {
        // The library opens the floating meter window with this app-level subclass, so it gets
        // this application's resources.
        return ActiveBookingFloatingMeterViewImpl.class;
    }
}
