/*
 * Carries the driver nearby radius, left null until set, plus a DRIVER_NEARBY string constant for
 * callers.
 */
package com.belroNex.API.Entities.settings;

public class AdminSetting {
	
	public static final String DRIVER_NEARBY = "driver_nearby";
	
	private Float driverNearbyRadius = null;

	public Float getDriverNearbyRadius() {
		return driverNearbyRadius;
	}

	public void setDriverNearbyRadius(Float driverNearbyRadius) {
		this.driverNearbyRadius = driverNearbyRadius;
	}
	
	
	

}
