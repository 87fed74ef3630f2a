// Stand-in for the meter maker's link reader (not served anywhere); written from BluetoothMeterService's calls.
package ca.galsaren.meter;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads frames off the connected socket and hands each good one to the service; writes frames.
 */
final class ConnectedThread extends Thread {

	private final BluetoothMeterService service;
	private final BluetoothSocket socket;
	private volatile boolean cancelled;

	ConnectedThread(BluetoothMeterService service, BluetoothSocket socket) {
		super();
		this.service = service;
		this.socket = socket;
	}

	@Override
	public final void run() {
		try {
			InputStream in = this.socket.getInputStream();
			while (!this.cancelled) {
				int b = in.read();
				if (b < 0) break;
				if (b != MeterProtocol.STX) continue;
				int code = readByte(in);
				int length = (readByte(in) << 8) | readByte(in);
				byte[] data = new byte[length];
				for (int i = 0; i < length; i++) data[i] = (byte) readByte(in);
				if (readByte(in) != MeterProtocol.check(code, data, length)) {
					Log.w("BluetoothMeterService", "frame " + code + " dropped: bad check");
					continue;
				}
				this.service.handleResponse(code, data);
			}
		} catch (IOException e) {
			Log.e("BluetoothMeterService", "read failed", e);
		}
		if (!this.cancelled) this.service.connectionLost();
	}

	private static int readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) throw new IOException("link closed");
		return b;
	}

	/** 0 when written, 5 when the write failed. */
	final int write(byte[] data) {
		try {
			OutputStream out = this.socket.getOutputStream();
			out.write(data);
			out.flush();
			return 0;
		} catch (IOException e) {
			Log.e("BluetoothMeterService", "write failed", e);
			return 5;
		}
	}

	final void cancel() {
		this.cancelled = true;
		try {
			this.socket.close();
		} catch (IOException e) {
			Log.e("BluetoothMeterService", "close() of connected socket failed", e);
		}
	}
}
