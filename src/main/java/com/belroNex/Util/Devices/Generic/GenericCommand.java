/*
 * Wraps a plain string as a command whose bytes are the string's bytes; it never waits for
 * confirmation and treats no reply as one.
 */
package com.belroNex.Util.Devices.Generic;

import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandConfirmation;

public class GenericCommand extends Command<String> {
	
	public GenericCommand(String data) {
		super(data);
	}

	@Override
	public byte[] getBytes() {
		// Encodes with the platform default charset; a null string gives null bytes.
		return (mData != null) ? mData.getBytes() : null;
	}

	@Override
	public CommandConfirmation isConfirmationCommand(byte[] data) {
		return CommandConfirmation.NO;
	}

	@Override
	public boolean willWaitConfirmation() {
		return false;
	}

}
