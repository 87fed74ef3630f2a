/*
 * Payload kinds for MESSAGE_METER_DATA, sent through getValue() as arg1; BluetoothMeterService
 * sends TRIP_INFO after each fare reply.
 */
package com.belroNex.Util.Meter.Pulsar;

public enum DataType {
	NONE(0),
	TRIP_INFO(1),  
	PRINTER_STATUS(2),
	METER_STATUS(3), 
	METER_CONFIG(4), 
	METER_INFO(5),
	CURRENT_FARE(6),
	DAILY_STATS(7),
	TOTAL_STATS(8),
	CURRENT_RATE(9);
	
	private final int value;
	
	private DataType(int value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public final int getValue() {
		return value;
	}
}
