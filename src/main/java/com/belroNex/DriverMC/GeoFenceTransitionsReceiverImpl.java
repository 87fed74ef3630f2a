package com.belroNex.DriverMC;

import com.belroNex.View.booking.activity.service.GeoFenceTransitionsReceiver;

/**
 * This class is required for passing descendants application-level resources to the library
 *
 */
public class GeoFenceTransitionsReceiverImpl extends GeoFenceTransitionsReceiver {
}
