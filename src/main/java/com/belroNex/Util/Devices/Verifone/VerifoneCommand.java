/*
 * Frames commands as text between a start byte and an end byte and reads such frames back from a
 * protocol's stream. Subclasses supply a command name and optional data, and getBytes writes '|',
 * the name, the data and a carriage return, the same characters as COMMAND_START and COMMAND_END.
 * A reply's second byte decides whether it confirms a command, and receiveCommand collects one
 * whole frame from the stream.
 */
package com.belroNex.Util.Devices.Verifone;

import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandConfirmation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class VerifoneCommand extends Command<String> {
	
	private String mCommand;
	
	public static final byte COMMAND_START = 0x7C;
	public static final byte COMMAND_END = 0x0D;	

	public VerifoneCommand(String command) {
		super(null);
		mCommand = command;
	}
	
	public VerifoneCommand(String command, String data) {
		super(data);
		mCommand = command;
	}

	
	private byte[] getCommendBytes() {
		StringBuilder builder = new StringBuilder();
		builder.append('|').append(mCommand);
		// Null or empty data adds nothing, so the frame is just the start byte, the command name
		// and the end byte.
		if (mData != null && mData.length() > 0) {
			builder.append(mData);
		}
		builder.append('\r');
		return builder.toString().getBytes();
	}
	
	@Override
	public byte[] getBytes() {
		return getCommendBytes();
	}
	
	@Override
	public CommandConfirmation isConfirmationCommand(byte[] data) {
		// Replies shorter than two bytes are never confirmations; in a frame from receiveCommand
		// index 0 is the start byte, so the code is the byte after it, with 0x4F positive, 0x59
		// negative and any other value NO.
		if (data != null && data.length > 1) {
			byte code = data[1];
			if (code == 0x4F || code == 0x59) {
				return (code == 0x4F) ? CommandConfirmation.POSITIVE : CommandConfirmation.NEGATIVE;
			}
		}
		return CommandConfirmation.NO;
	}
	
	
	public static byte[] receiveCommand(VerifoneProtocol protocol) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream(260);
		int count;
		byte[] buffer = new byte[1];
		while (true) {
			// Discards bytes until COMMAND_START, which becomes the first byte of the result.
			while ((count = protocol.read(buffer, 0, buffer.length)) > -1) {
				if (buffer[0] == VerifoneCommand.COMMAND_START) {
					os.write(buffer, 0, count);
					break;
				}
			}
			if (count < 0) {
				throw new IOException("End of stream before command start");
			}
			// Keeps every byte up to and including COMMAND_END, so the stream bytes "x|AB\r"
			// return "|AB\r"; end of stream at either stage throws IOException.
			while ((count = protocol.read(buffer, 0, buffer.length)) > -1) {
				os.write(buffer, 0, count);
				if (buffer[0] == VerifoneCommand.COMMAND_END) {
					return os.toByteArray();
				}
			}
			// End of stream before the command ended
			throw new IOException("End of stream before command end");
		}
	}
}
