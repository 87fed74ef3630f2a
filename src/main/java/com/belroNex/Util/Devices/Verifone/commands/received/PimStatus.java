package com.belroNex.Util.Devices.Verifone.commands.received;

import com.belroNex.Util.Devices.Verifone.VerifoneProtocol;

/**
 * PIM status Verifone command
 */
public class PimStatus extends ReceivedCommand
{
	public static final String COMMAND = "S";

	public PimStatus()
	{
	}


	@Override
	public void execute(VerifoneProtocol controller)
	{
		/** Nothing extra to do every time the Meter sends the status update **/
	}

	/**
	 * Every status message is accepted, and since execute does nothing, accepting it has no
	 * effect.
	 */
	@Override
	public boolean check(String command)
	{
		return true;
	}
}
