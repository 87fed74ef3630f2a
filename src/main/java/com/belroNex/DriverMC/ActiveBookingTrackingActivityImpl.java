package com.belroNex.DriverMC;

import com.belroNex.View.booking.activity.phone.ActiveBookingTrackingActivity;

/**
 * This class is required for passing descendants application-level resources to the library
 *
 */
public class ActiveBookingTrackingActivityImpl extends ActiveBookingTrackingActivity{

}
