package com.belroNex.Util.Devices.Verifone.commands.received;

import com.belroNex.Util.Devices.Verifone.VerifoneProtocol;

/**
 * Response to an account request
 */
public class RequestAccountResponse extends ReceivedCommand
{
	public RequestAccountResponse()
	{
	}


	@Override
	public void execute(VerifoneProtocol controller)
	{
		/** Nothing to do at the moment **/
	}

	/**
	 * Always true, but execute does nothing, so accepting it has no effect.
	 */
	@Override
	public boolean check(String command)
	{
		return true;
	}
}
