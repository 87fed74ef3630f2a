/*
 * Received command for code "0" that clears a panic: check accepts any input, and execute reports
 * PanicType.None to the protocol.
 */
package com.belroNex.Util.Devices.Verifone.commands.received;

import com.belroNex.Util.Devices.Verifone.VerifoneProtocol;
import com.belroNex.Util.Meter.PanicType;

/**
 * 'Panic OFF' Verifone command
 */
public class DisablePanic extends ReceivedCommand
{
	public static final String COMMAND = "0";

	public DisablePanic()
	{
	}

	@Override
	public void execute(VerifoneProtocol ctrl)
	{
		ctrl.panic(PanicType.None);
	}

	@Override
	public boolean check(String str)
	{
		// Always accepts, because there is no data in the message to parse.
		return true;
	}
}
