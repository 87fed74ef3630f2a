/*
 * Wraps a string as a fire-and-forget command that never waits for or matches a confirmation; its
 * bytes are the string in the platform default charset, or null for a null string.
 */
package com.belroNex.Util.Devices.Yelo;

import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandConfirmation;

public class YeloCommand extends Command<String> {

	public YeloCommand(String data) {
		super(data);
	}

	@Override
	public boolean willWaitConfirmation() {
		return false;
	}

	@Override
	public CommandConfirmation isConfirmationCommand(byte[] command) {
		return CommandConfirmation.NO;
	}

	@Override
	public byte[] getBytes() {
		if(mData != null){
			return mData.getBytes();
		}
		return null;
	}

}
