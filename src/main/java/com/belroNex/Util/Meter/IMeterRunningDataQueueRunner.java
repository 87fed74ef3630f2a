package com.belroNex.Util.Meter;

/**
 * Represents an interface for meter running data. Could be attached to the state queue
 * executer
 * 
 *
 */
public interface IMeterRunningDataQueueRunner {
	/**
	 * Runs on its own thread, with up to a 15-second wait before the next queued event.
	 */
	void onMeterRunningData(belroNexMeterData data);

}
