/*
 * Callbacks through which GalsarenProtocol reports meter state, running and trip data, card
 * payments and a failed status request.
 */
package com.belroNex.Util.Meter.Galsaren;

import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterState;

public interface IGalsarenCommandListener {
	public void onStateChanged(belroNexMeterState state);
	public void onRunningData(belroNexMeterData data);
	public void onData(belroNexMeterData data);
	public void onPayment(belroNexMeterData data);
	public void unknownMeter();
}
