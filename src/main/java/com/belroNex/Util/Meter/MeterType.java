package com.belroNex.Util.Meter;

/**
 * Connection kind passed to IMeterManager.initialize.
 */
public enum MeterType {
	
	/**
	 * Bluetooth Android device
	 */
	Bluetooth,
	/**
	 * Bluetooth connection as a server not discovered
	 */
	BluetoothServer,
	
	/**
	 * Direct USB connection
	 */
	Usb,
	
	/**
	 * Wifi IP connection
	 */
	Wifi
}
