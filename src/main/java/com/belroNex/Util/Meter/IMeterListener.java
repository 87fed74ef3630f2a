package com.belroNex.Util.Meter;

/**
 * Listener for meter state, connection status, errors, data and panic events
 * 
 *
 */
public interface IMeterListener {

	void stateChanged(belroNexMeterState stateTag);

	void statusChanged(
			belroNexMeterConnectionStatus serialMeterConnectionStatusTagBluetooth);

	/**
	 * OK means no error. RECOVABLE and NOTRECOVABLE say whether the system recovered.
	 */
	void error(belroNexMeterError serialMeterErrorMeterOff);

	void meterRunningData(belroNexMeterData data);

	void meterPayment(belroNexMeterData data);

	void panic(PanicType type);

}
