/*
 * Callback that receives a payment taken from the meter events queue.
 */
package com.belroNex.Util.Meter;

/**
 * Meter payment interface
 *
 */
public interface IMeterPaymentQueueRunner {

	void onMeterPayment(belroNexMeterData cardData);

}
