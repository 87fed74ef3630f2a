/*
 * Callbacks through which a meter protocol reports state changes, running and final fare data,
 * payments, heartbeat loss, panic events and prepaid-card checks to its owner. The manager in this
 * package implements it and registers itself with its protocol.
 */
package com.belroNex.Util.Meter.Verifone;

import com.belroNex.CardReader.CardData;
import com.belroNex.Util.Meter.PanicType;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.prepaid.PrepaidResponse;

public interface IVerifoneCommandListener
{
	public void onStateChanged(belroNexMeterState state);

	public void onRunningData(belroNexMeterData data);
	
	public void onData(belroNexMeterData data);
	
	public void onPayment(belroNexMeterData data);

	public void heartbeatTimeout();
	
	public void onPanic(PanicType state);

	public void prepaidCard(boolean check, double amount, int passengers, CardData cardData, ObjectRunnable<PrepaidResponse> callback);
}
