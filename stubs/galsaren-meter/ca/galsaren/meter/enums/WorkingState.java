// Stand-in for the meter maker's enum (not served anywhere); written from its callers.
package ca.galsaren.meter.enums;

/** The meter's working state digit (0 is disabled). */
public enum WorkingState {
	ENABLED(1);

	private final int value;

	WorkingState(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
