/*
 * Defines a command that sends the fixed string "AT E0" and discards the reply by returning null
 * from calculate.
 */
package com.belroNex.Util.obd.commands;

import com.belroNex.Util.obd.OBDATCommand;

import java.util.List;

public class EchoOffCommand extends OBDATCommand<Void> {
	static final String COMMAND = "AT E0";

	public EchoOffCommand() {
		super(COMMAND);
	}

	@Override
	protected Void calculate(List<Integer> buffer) {
		return null;
	}
}
