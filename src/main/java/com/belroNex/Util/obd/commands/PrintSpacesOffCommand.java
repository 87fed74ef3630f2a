/*
 * Defines a command that sends the fixed string "AT S0"; calculate returns null, so the reply is
 * never parsed.
 */
package com.belroNex.Util.obd.commands;

import com.belroNex.Util.obd.OBDATCommand;

import java.util.List;

public class PrintSpacesOffCommand extends OBDATCommand<Void> {
	static final String    COMMAND = "AT S0";

	public PrintSpacesOffCommand() {
		super(COMMAND);
	}
	
	@Override
	protected Void calculate(List<Integer> buffer) {
		return null;
	}
}
