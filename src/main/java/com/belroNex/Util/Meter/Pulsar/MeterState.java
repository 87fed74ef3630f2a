/*
 * Meter states; getValue() is sent as arg2 of a STATE_CHANGE broadcast.
 */
package com.belroNex.Util.Meter.Pulsar;

public enum MeterState {
	VACANT(0),
	HIRED(1),
	TIME_OFF(2),
	TIME_OFF_PAYMENTS(3),
	DISABLED(4);
	
	private final int value;
	
	private MeterState(int value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public final int getValue() {
		return value;
	}
}
