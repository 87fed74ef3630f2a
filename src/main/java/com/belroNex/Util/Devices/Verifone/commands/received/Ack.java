/*
 * Received command for the "O" acknowledge code; check rejects every input and execute is empty,
 * so it never triggers any action.
 */
package com.belroNex.Util.Devices.Verifone.commands.received;

import com.belroNex.Util.Devices.Verifone.VerifoneProtocol;

/**
 * 'Acknowledge' command
 */
public class Ack extends ReceivedCommand
{
	public static final String COMMAND = "O";


	@Override public boolean check(String commandPart) { return false; }

	@Override public void execute(VerifoneProtocol ctrl) {}
}
