/*
 * Meter states, each carrying a fixed integer code from 0 to 7 in declaration order.
 */
package com.belroNex.Util.Meter;

public enum belroNexMeterState {

	NOT_AVAILABLE(0x0),
	VACANT(0x1), ARRIVED(0x2), POB(0x3), HIRED(0x4), PAUSED(0x5), PAYMENT(
			0x6), DISABLED(0x7);

	private final int value;

	private belroNexMeterState(int value) {
		this.value = value;
	}

	public final int getValue() {
		return this.value;
	}
}
