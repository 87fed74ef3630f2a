/*
 * Kinds of MESSAGE_METER_BROADCAST, sent through getValue() as the message's arg1.
 */
package com.belroNex.Util.Meter.Pulsar;

public enum BroadcastType {
	STATE_CHANGE(1),
	FAILURE_STATUS_CHANGE(2),
	CREDIT_CARD_DATA(3),
	RUNNING_FARE(4);
	
	private final int value;
	
	private BroadcastType(int value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public final int getValue() {
		return value;
	}
}
