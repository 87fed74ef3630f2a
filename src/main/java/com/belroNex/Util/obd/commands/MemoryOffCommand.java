/*
 * Defines a command that sends the fixed string "AT M0"; calculate returns null, so the reply is
 * never parsed.
 */
package com.belroNex.Util.obd.commands;

import com.belroNex.Util.obd.OBDATCommand;

import java.util.List;

public class MemoryOffCommand extends OBDATCommand<Void> {
	static final String COMMAND = "AT M0";

	public MemoryOffCommand() {
		super(COMMAND);
	}

	@Override 
	protected Void calculate(List<Integer> buffer) {
		
		return null;
		 
	}
}
