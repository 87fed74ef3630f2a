package com.belroNex.Util.Meter;

/**
 * Enumeration to represent error received from serial device
 */
public enum belroNexMeterError {

	/**
	 * No error
	 */
	OK(0),
	
	/**
	 * Command failed
	 */
	COMMAND_FAILED(1),

	/**
	 * Command has timed out
	 */
	COMMAND_TIMED_OUT(2),


	/**
	 * An error has occurred and system has recovered.
	 */
	RECOVABLE(3),

	/**
	 * An error has occurred and system has not recovered.
	 */
	NOTRECOVABLE(4);

	/**
	 * Fixed code per constant, independent of declaration order. OK is 0.
	 */
	private final int value;

	belroNexMeterError(int i) {
		value = i;
	}

	public final int getValue() {
		return value;
	}

}
