// Stand-in for the meter maker's enum (not served anywhere); written from its callers.
package ca.galsaren.meter.enums;

/** The printer status digit. */
public enum PrinterStatus {
	UNAVAILABLE(0);

	private final int value;

	PrinterStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
