package com.belroNex.Util.Meter;

/**
 * Listener for meter state, connection status, errors, data and panic events
 * 
 *
 */
public interface IMeterListener {

	void stateChanged(belroNexMeterState state);

	void statusChanged(
			belroNexMeterConnectionStatus status);

	/**
	 * OK means no error. RECOVABLE and NOTRECOVABLE say whether the system recovered.
	 */
	void error(belroNexMeterError error);

	void meterRunningData(belroNexMeterData data);

	void meterPayment(belroNexMeterData data);

	void panic(PanicType type);

}
