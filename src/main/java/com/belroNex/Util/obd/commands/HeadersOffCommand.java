/*
 * Defines a command that sends the fixed string "AT H0" and discards the reply by returning null
 * from calculate.
 */
package com.belroNex.Util.obd.commands;

import com.belroNex.Util.obd.OBDATCommand;

import java.util.List;

public class HeadersOffCommand extends OBDATCommand<Void> {
	static final String COMMAND = "AT H0";

	public HeadersOffCommand() {
		super(COMMAND);
	}

	@Override
	protected Void calculate(List<Integer> buffer) {
		return null;
	}
}
