/*
 * Receives what DigitaxProtocol decodes: state changes, trip data, and print results reported as a
 * PrinterError.
 */
package com.belroNex.Util.Meter.Digitax;

import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.print.PrinterError;

public interface IDigitaxCommandListener {
	public void onStateChanged(belroNexMeterState state);
	public void onData(belroNexMeterData data);
	public void onRunningData(belroNexMeterData data);
	public void printerFinished(PrinterError result);
}
