/*
 * Reads and interprets Verifeye frames and queues the replies. receiveCommand collects bytes from
 * START up to END, and processCommand removes the 0x10 escapes, reads the command byte and
 * forwards events, acknowledgements and heartbeats to the listener. sendData queues a
 * VerifeyeCommand for the base protocol to send. Received events 0x20 and 0x21 are acknowledged
 * with command 0xa0 carrying the event byte.
 */
package com.belroNex.Util.Sensors.Verifeye;

import com.belroNex.Util.Devices.Connection.ClientProtocol;
import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandFile;
import com.belroNex.Util.Devices.Connection.FileClientConnection;
import com.belroNex.Util.mMath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class VerifeyeProtocol extends ClientProtocol {
	
	private IVerifeyeCommandListener mListener;
	
	public VerifeyeProtocol(IVerifeyeCommandListener listener) {
		mListener = listener;
	}
	public static final byte COMMAND_START = 0x02;
	public static final byte COMMAND_END = 0x03;
	@Override
	protected byte[] receiveCommand() throws IOException {
		// Bytes before a START are dropped; the returned frame keeps START but not END.
		ByteArrayOutputStream command= new ByteArrayOutputStream(300);
		readCommand:
		while(true) {
			byte[] b = new byte[1];
			int len = read(b,0,1);
			if (len < 0)
				throw new IOException("End of stream");
			if (len > -1) {
				if (b[0] != COMMAND_START) {
					continue;
				} else {
					command.write(b,0,len);
				}
			}
			// read until end command is received; the end byte itself is not kept
			while (true) {
				len = read(b,0,1);
				// A negative read inside a frame discards the partial frame, and the outer read
				// throws End of stream if it too returns a negative count.
				if (len <= -1) {
					command.reset();
					continue readCommand;
				}
				if (b[0] == COMMAND_END) {
					return command.toByteArray();
				}
				command.write(b,0,len);
			}
		}
	}

	@Override
	protected void sendCommand(byte[] command) throws IOException {
		write(command,0,command.length);
		
	}

	@Override
	protected void processCommand(byte[] response) {
		// ISO-8859-1 maps each byte to one char of the same value; after un-escaping, index 2
		// holds the command byte and index 4 the first data byte, matching the layout
		// VerifeyeCommand writes.
		String command=undleCommand(new String(response, Charset.forName("ISO-8859-1")));
		char eventtype = command.charAt(2);
		System.out.println("COMMAND RECEIVED ##################");
		System.out.println(mMath.hex(response, 0));
		System.out.println("END COMMAND RECEIVED ##################");
		switch (eventtype) {
		case (char)0x20:
		case (char)0x21:
		{
			System.out.println("COMMAND RECEIVED ##################");
			System.out.println(mMath.hex(command.getBytes(), 0));
			System.out.println("END COMMAND RECEIVED ##################");
			// The ack is queued before the event is reported; the data byte at index 4 becomes
			// on_off.
			ackit((byte)(eventtype&0xff));
			addEvent(eventtype,command.charAt(4)&0xFF,System.currentTimeMillis());
			if (mListener != null) {
				mListener.timeout();
			}
		}
		break;
		// A success reply counts as traffic and refreshes the heartbeat.
		case (char)0xa0:
		{
			System.out.println("SUCCESS COMD");
			if (mListener != null) {
				mListener.timeout();
			}
		}
		break;
		// An error reply is only logged and does not refresh the heartbeat.
		case (char)0xa1:
		{
			System.out.println("ERROR COMD");
		}
		break;
		
		case (char)0x22:
			// heart beat
			if (mListener != null) {
				mListener.timeout();
			}
			break;
		}
	}
	private void addEvent(char event_type,int on_off,long event_time) {
		
		if (mListener != null) {
			mListener.addEvent(event_type,on_off, event_time);
		}
	}
	
	@Override
	public boolean requiresSend() {
		
		return true;
	}
	
	@Override
	public boolean requiresSendFile() {
		return false;
	}
	
	@Override
	public boolean requiresRead() {
		return true;
	}
	
	@Override
	protected Command keepAlive() {
		return null;
	}
	@Override
	public void sendFileCommand(FileClientConnection client, byte[] command)
			throws IOException {
		
	}
	@Override
	protected void sendFileFailed(CommandFile command) {
		
	}
	/**
	 * Sends command 0x60 with no data; Verifeye calls it once the link connects.
	 */
	public void init() {
		
		sendData((byte)0x60,null);
	}
	
	/**
	 * E.g. event 0x21 is acknowledged as command 0xa0 with data "!", framed as 02 01 A0 01 21 crc
	 * crc 03 before escaping.
	 */
	private void ackit(byte coid) {
		String command = new String(new byte[] {coid});
		sendData((byte)0xa0,command);
	}
	
	/**
	 * Starting at index 1 leaves START untouched; each 0x10 is dropped and the next char lowered
	 * by 0x10, e.g. 10 13 becomes 03.
	 */
	private String undleCommand(String command) {
		StringBuffer data=new StringBuffer(command);
		int pos=1;
		do {
			if (data.charAt(pos) == 0x10) {
				data.deleteCharAt(pos);
				data.setCharAt(pos,(char)(data.charAt(pos)- 0x10));
			}
			pos++;
		} while (pos<data.length());
		return data.toString();
	}
	

	/**
	 * Queues through addCommand of the base protocol rather than writing to the stream directly.
	 */
	private void sendData(byte cid,String command) {
		VerifeyeCommand pncommand = new VerifeyeCommand(cid,command);
		addCommand(pncommand);
	}
	
}
