/*
 * Defines a command that sends the fixed string "AT Z" and discards the reply by returning null.
 */
package com.belroNex.Util.obd.commands;

import com.belroNex.Util.obd.OBDATCommand;

import java.util.List;

public class ResetCommand extends OBDATCommand<Void> {
	static final String			COMMAND = "AT Z";

	public ResetCommand() {
		super(COMMAND);
	}
	
	@Override
	protected Void calculate(List<Integer> buffer) {
		return null;
	}
}
