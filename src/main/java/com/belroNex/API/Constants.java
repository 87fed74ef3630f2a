/*
 * Shared constants for protocols, host and path parts, response format codes, download templates,
 * sync delay, and booking, meter and distance calculator codes.
 */
package com.belroNex.API;

public class Constants {
	public static final String DEFAULT_PROTOCOL = "http://";
	public static final String SECURE_PROTOCOL = "https://";
	public static final String API_HOSTNAME = "api.taxiapp.example";
	public static final String API_PATH = "/common/";
	public static final String REGISTRATION_HOSTNAME = "http://www.taxiapp.example";
	public static final int API_FORMAT_JSON = 0;
	public static final int API_FORMAT_CSV = 1;
	public static final String TAG = "TaxiApp Driver Application";
	public static final int DATA_CHANGED_CALCULATOR = 100;
	/**
	 * Template filled by String.format with one integer; the payment-device template below takes
	 * two strings, and the map template takes one integer.
	 */
	public static final String DEFAULT_DOWNLOAD_URL = "https://assets.taxiapp.example/apps/app_%1$d.apk";
	public static final String PAYMENT_DEVICE_DOWNLOAD_URL = "https://assets.taxiapp.example/apps/%s/app_%s.apk";
	public static final String MAP_BASE_DIRECTORY = "https://assets.taxiapp.example/maps/%d.zip";
	public static final String MJM_PROVIDER = "mjm_";
	public static final String CARDONE_PROVIDER = "cardone";
	public static final int DEFAULT_SYNC_DELAY = 2500;
	
	/**
	 * Values for a booking's forced-payment setting.
	 */
	public static final int BOOKING_FORCE_PAYMENT_DISABLE = 2;
	public static final int BOOKING_FORCE_PAYMENT_FORCE = 1;
	
	/**
	 * Meter modes, from off up to required even offline.
	 */
	public static final int METER_DISABLED = 0;
	public static final int METER_ENABLED = 1;
	public static final int METER_REQUIRED = 2;
	public static final int METER_REQUIRED_OFFLINE = 3;
	
	public static final String DEFAULT_REGISTER_ACTION = "/api/driver/register";
	
	//Error codes
	public static final int ERROR_CODE_CREDIT_CARD_PAYMENT_FAILED = 701;
	
	public static final int DISTANCE_CALCULATOR_GPS = 0;
	public static final int DISTANCE_CALCULATOR_OBD = 1;
	public static final int DISTANCE_CALCULATOR_AVERAGE = 2;
	public static final int DISTANCE_CALCULATOR_OBD_BACKUP = 3;
	/**
	 * This constant is not final, so unlike the others it can be reassigned at runtime.
	 */
	public static int DISTANCE_CALCULATOR_GPS_BACKUP = 4;
}
