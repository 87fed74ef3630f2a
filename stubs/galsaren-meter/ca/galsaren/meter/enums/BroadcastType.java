// Stand-in for the meter maker's enum (not served anywhere); written from its callers.
package ca.galsaren.meter.enums;

/** The meter's broadcast kinds, as posted in arg1 of MESSAGE_METER_BROADCAST (0 is an unknown broadcast). */
public enum BroadcastType {
	STATE_CHANGE(1),
	FAILURE_STATE_CHANGE(2),
	CREDIT_CARD_DATA(3),
	RUNNING_CRT_FARE(4),
	PING(5);

	private final int value;

	BroadcastType(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
