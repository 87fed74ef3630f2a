// Stand-in for the meter maker's frame format (not served anywhere); written from BluetoothMeterService's calls.
package ca.galsaren.meter;

import ca.galsaren.meter.enums.DataType;

import java.io.ByteArrayOutputStream;

/**
 * A frame is STX, the command or reply code, the payload length as two bytes (high first), the
 * payload, and an XOR check over code, length and payload.
 */
final class MeterProtocol {

	static final int STX = 0x02;
	static final int ACK = 90;

	private MeterProtocol() {
	}

	static byte[] commandFrame(int code) {
		return encodeCommand(code, null);
	}

	static byte[] encodeCommand(int code, byte[] data) {
		int length = data == null ? 0 : data.length;
		ByteArrayOutputStream frame = new ByteArrayOutputStream(length + 5);
		frame.write(STX);
		frame.write(code);
		frame.write(length >> 8);
		frame.write(length);
		if (length > 0) frame.write(data, 0, length);
		frame.write(check(code, data, length));
		return frame.toByteArray();
	}

	static int check(int code, byte[] data, int length) {
		int check = (code ^ (length >> 8) ^ length) & 0xFF;
		for (int i = 0; i < length; i++) check ^= data[i] & 0xFF;
		return check;
	}

	/** Frames the meter sends on its own: state, failure, card data, running fare, ping. */
	static boolean isBroadcast(int code) {
		return code == 65 || code == 66 || code == 67 || code == 104 || code == 112;
	}

	/** An acknowledgement carries no payload. */
	static boolean isControlResponse(int code, byte[] data) {
		return code == ACK && (data == null || data.length == 0);
	}

	/** Commands that are answered with a data frame after their acknowledgement. */
	static boolean expectsReply(int command) {
		switch (command) {
		case 68: // trip info
		case 72: // printer status
		case 73: // meter status
		case 78: // total statistics
		case 82: // daily statistics
		case 97: // current rate
		case 99: // configuration
		case 101: // device information
			return true;
		default:
			return false;
		}
	}

	/** The DataType value of a reply code, 0 for replies with no type of their own. */
	static int dataType(int code) {
		switch (code) {
		case 74:
			return DataType.METER_STATUS.getValue();
		case 75:
			return DataType.TRIP_INFO.getValue();
		default:
			return 0;
		}
	}
}
