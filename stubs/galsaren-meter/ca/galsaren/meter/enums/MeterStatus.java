// Stand-in for the meter maker's enum (not served anywhere); written from its callers.
package ca.galsaren.meter.enums;

public enum MeterStatus {
	VACANT,
	HIRED,
	TIME_OFF
}
