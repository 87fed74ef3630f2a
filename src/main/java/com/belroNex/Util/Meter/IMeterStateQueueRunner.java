package com.belroNex.Util.Meter;

/**
 * Represents an interface for meter state. Could be attached to the state queue
 * executer
 * 
 *
 */
public interface IMeterStateQueueRunner {
	/**
	 * A state equal to the last executed state is dropped. VACANT gets a 30-second wait.
	 */
	void onMeterStateChanged(belroNexMeterState state);

}
