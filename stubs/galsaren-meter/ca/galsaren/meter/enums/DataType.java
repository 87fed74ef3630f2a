// Stand-in for the meter maker's enum (not served anywhere); written from its callers.
package ca.galsaren.meter.enums;

/** The reply kinds posted in arg1 of MESSAGE_METER_DATA (0 for other replies). */
public enum DataType {
	METER_STATUS(1),
	TRIP_INFO(2);

	private final int value;

	DataType(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
