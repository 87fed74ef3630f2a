package com.belroNex.Util.Meter;

import com.belroNex.Util.Devices.Connection.ConnectionState;

/**
 * Enumeration to represent all the possible status for a meter connection 
 *
 * 
 */
public enum belroNexMeterConnectionStatus {

	/**
	 * Unknown tag
	 */
	None(0),
	
	/**
	 * Not connected
	 */
	DISCONNECTED(1),

	
	/**
	 * Attempting to connect to a device
	 */
	CONNECTING(2),
	
	/**
	 * Connected to a remote device
	 */
	CONNECTED(3);

	
	private final int value;
	
	/**
	 * Each constant holds a fixed number, so reordering the constants does not change getValue.
	 */
	belroNexMeterConnectionStatus(int i) {
		value = i;
	}

	public final int getValue() {
		return value;
	}
	
	/**
	 * Null or any unlisted ConnectionState maps to None.
	 */
	public static belroNexMeterConnectionStatus from(ConnectionState state) {
		if(state == ConnectionState.CONNECTED){
			return CONNECTED;
		}else if(state == ConnectionState.DISCONNECTED){
			return DISCONNECTED;
		}else if(state == ConnectionState.CONNECTING){
			return CONNECTING;
		}
		return None;
	}

}
