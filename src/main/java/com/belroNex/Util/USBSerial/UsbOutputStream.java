/*
 * Single-byte OutputStream over a SerialCommunicator; each write sends one byte, and flush and
 * close pass straight through.
 */
package com.belroNex.Util.USBSerial;

import java.io.IOException;
import java.io.OutputStream;

public class UsbOutputStream extends OutputStream {

	private SerialCommunicator mSerial;

	public UsbOutputStream(SerialCommunicator serial) {
		mSerial = serial;
	}

	@Override
	public void close() throws IOException {
		mSerial.close();
	}

	@Override
	public void write(int oneByte) throws IOException {
		byte[] singleByte = new byte[1];
		// The cast keeps only the low 8 bits, so 0x1FF is sent as 0xFF.
		singleByte[0] = (byte) oneByte;
		mSerial.write(singleByte, 1);
	}

	@Override
	public void flush() throws IOException {
		mSerial.flush();
	}

}
