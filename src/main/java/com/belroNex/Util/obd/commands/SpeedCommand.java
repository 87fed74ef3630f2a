package com.belroNex.Util.obd.commands;

import com.belroNex.Util.obd.OBDCommand;

import java.util.List;

public class SpeedCommand extends OBDCommand<Integer> {
	static final String COMMAND = "01 0D";

	public SpeedCommand() {
		super(COMMAND);
	}

	@Override
	protected Integer calculate(List<Integer> buffer) {
		// the third byte from the end must be 0x41 (65), the reply marker for mode 01
		if ((buffer == null) || (buffer.size() < 3) || (buffer.get(buffer.size() - 3) != '\101'))
			return 0;
		return buffer.get(buffer.size() - 1);
	}
}
