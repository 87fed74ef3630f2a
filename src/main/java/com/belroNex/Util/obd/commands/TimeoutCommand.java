/*
 * Defines a command that sends "AT ST" plus a space and the timeout's low byte as lowercase hex;
 * the reply is discarded.
 */
package com.belroNex.Util.obd.commands;

import com.belroNex.Util.obd.OBDATCommand;

import java.util.List;

public class TimeoutCommand extends OBDATCommand<Void> {
	static final String    COMMAND = "AT ST";

	public TimeoutCommand(int timeout) {
		// Only the low eight bits are kept, so 300 becomes 300 & 0xFF = 44, which is sent as "AT
		// ST 2c".
		super(COMMAND + " " + Integer.toHexString(timeout & 0xFF));
	}

	@Override
	protected Void calculate(List<Integer> buffer) {
		return null;
	}
}
