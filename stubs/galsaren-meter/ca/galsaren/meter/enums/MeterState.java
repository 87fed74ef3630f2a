// Stand-in for the meter maker's enum (not served anywhere); written from its callers.
package ca.galsaren.meter.enums;

/** The meter's state digit; the value is the ordinal, as callers index values() with it. */
public enum MeterState {
	VACANT(0),
	HIRED(1),
	TIME_OFF(2),
	TIME_OFF_PAYMENTS(3),
	OFF_DUTY(4),
	DISABLED(5);

	private final int value;

	MeterState(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
