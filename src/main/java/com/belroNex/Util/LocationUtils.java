package com.belroNex.Util;

import android.location.Location;

/**
 * Checks on GPS fixes. Fix times are compared with the system clock, to which GPSThread aligns them.
 */
public class LocationUtils {

	/**
	 * A fix older than this, in ms, is old.
	 */
	public static final long MAX_LOCATION_AGE = 2 * 60 * 1000;

	public static boolean isLocationOld(Location location) {
		return System.currentTimeMillis() - location.getTime() > MAX_LOCATION_AGE;
	}

	/**
	 * A fix is valid when its coordinates are in range and not both 0 (no fix).
	 */
	public static boolean isValidLocation(Location location) {
		if (location == null)
			return false;
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		if (latitude == 0 && longitude == 0)
			return false;
		return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
	}
}
