/*
 * Single-byte InputStream over a SerialCommunicator; closing it closes the communicator.
 */
package com.belroNex.Util.USBSerial;

import java.io.IOException;
import java.io.InputStream;

class UsbInputStream extends InputStream {

	private SerialCommunicator mSerial;

	UsbInputStream(SerialCommunicator serial) {
		mSerial = serial;
	}

	@Override
	public void close() throws IOException {
		mSerial.close();
	}

	@Override
	public int read() throws IOException {
		byte[] buffer = new byte[1];
		if (mSerial.read(buffer, 1) == 1) {
			// Masking keeps byte 0xFF as 255, distinct from the -1 end-of-stream result.
			return (buffer[0]&0xff);
		} else {
			return -1;
		}
	}

}
