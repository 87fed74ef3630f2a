/*
 * Defines a command that sends "AT AT" with the mode appended and no space, so mode 1 gives "AT
 * AT1"; its reply is ignored.
 */
package com.belroNex.Util.obd.commands;

import com.belroNex.Util.obd.OBDATCommand;

import java.util.List;

public class AdaptiveTimingCommand extends OBDATCommand<Void> {
	static final String COMMAND = "AT AT";

	public AdaptiveTimingCommand(int mode) {
		super(COMMAND + Integer.toString(mode));
	}

	@Override
	protected Void calculate(List<Integer> buffer) {
		return null;
	}
}
