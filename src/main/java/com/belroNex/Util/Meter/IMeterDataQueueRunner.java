package com.belroNex.Util.Meter;

/**
 * Represents an interface for meter data. Could be attached to the state queue
 * executer 
 * 
 *
 */
public interface IMeterDataQueueRunner {
	/**
	 * Runs on its own thread. The queue waits up to 15 seconds, or until release(), before the
	 * next event.
	 */
	void onMeterData(belroNexMeterData data);

}
