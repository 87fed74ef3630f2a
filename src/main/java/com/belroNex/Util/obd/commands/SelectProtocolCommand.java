/*
 * Defines a command that sends "AT SP", a space, then the protocol's getValue() result; the reply
 * is discarded because calculate returns null.
 */
package com.belroNex.Util.obd.commands;

import com.belroNex.Util.obd.OBDATCommand;
import com.belroNex.Util.obd.ObdProtocols;

import java.util.List;

public class SelectProtocolCommand extends OBDATCommand<Void> {
	static final String				COMMAND = "AT SP";

	public SelectProtocolCommand(ObdProtocols protocol) {
		super(COMMAND + " " + protocol.getValue());
	}

	@Override
	protected Void calculate(List<Integer> buffer) {
		return null;
	}
}
