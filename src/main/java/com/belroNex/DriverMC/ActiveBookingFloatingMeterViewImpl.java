package com.belroNex.DriverMC;

import com.belroNex.Views.ActiveBookingFloatingMeterView;

/**
 * This class is required for passing descendants application-level resources to the library
 *
 */
public class ActiveBookingFloatingMeterViewImpl extends ActiveBookingFloatingMeterView {
	
}
