// Stand-in for the meter maker's enum (not served anywhere); written from its callers.
package ca.galsaren.meter.enums;

/** The meter's failure state digit. */
public enum FailureState {
	NO_FAILURE(0);

	private final int value;

	FailureState(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
