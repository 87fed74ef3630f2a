/*
 * Builds one framed command for the meter link and tells the connection layer whether a reply is
 * awaited and which reply confirms it.
 */
package com.belroNex.Util.Meter.Galsaren;

import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandConfirmation;

public class GalsarenCommand  extends Command<String> {

	protected byte mCommand;
	
	public GalsarenCommand(byte command) {
		super(null);
		mCommand = command;
	}

	public GalsarenCommand(byte command, String data) {
		super(data);
		mCommand = command;
	}
	
	/**
	 * The frame is start byte, command, data length, data at one byte per character, checksum and
	 * a closing 0x03, so it is data length plus 5 bytes; e.g. command 0x47 with "0" gives 02 47 01
	 * 30 74 03.
	 */
	private byte[] getCommendBytes() {
		final int length = mData == null ? 0 : mData.length();
		final byte[] data = new byte[length + 5];
		data[0] = 0x02;
		data[1] = mCommand;
		data[2] = (byte)length;
		if (mData != null)
			for (int i=0; i<mData.length(); i++)
				data[i+3] = (byte)mData.charAt(i);
		// checksum: XOR of every byte before it, start byte included
		byte lrc = 0x02;
		for (int i=1; i<length+3; i++)
			lrc = (byte)(lrc ^ data[i]);
		data[length + 3] = lrc;
		data[length + 4] = 0x03;
		return data;
	}
	
	@Override
	public byte[] getBytes() {
		return getCommendBytes();
	}

	@Override
	public boolean willWaitConfirmation() {
		return mCommand != 0x5a;
	}
	
	@Override
	public CommandConfirmation isConfirmationCommand(byte[] buffer) {
		if (mCommand == 0x44)
			return buffer != null && buffer.length > 1 && buffer[1] == 0x4b ? CommandConfirmation.POSITIVE : CommandConfirmation.NO;
		return buffer != null && buffer.length > 1 && (buffer[1] == 0x5a || buffer[1] == 0x59) ? CommandConfirmation.POSITIVE : CommandConfirmation.NO;
	}
	
	public boolean isCommand(int command) {
		return mCommand == command;
	}
}
