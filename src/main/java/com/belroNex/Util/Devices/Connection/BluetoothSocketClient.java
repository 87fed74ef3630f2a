/*
 * Opens an outgoing RFCOMM link to a device by service UUID. If that fails, it tries once more
 * through a socket created by reflection before reporting a disconnect. On success the socket and
 * its data streams are kept for read and write. Missing streams or end of stream make those throw
 * IOException. disconnect() closes the streams and socket and clears them.
 */
package com.belroNex.Util.Devices.Connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothSocketClient extends ClientConnection {
	private static final String TAG = BluetoothSocketClient.class
			.getSimpleName();
	private BluetoothSocket mSocket;
	DataInputStream mInput;
	DataOutputStream mOutput;
	private BluetoothDevice mDevice;
	private UUID mServiceId;
	private boolean mSecure;

	public BluetoothSocketClient(BluetoothDevice device, UUID serviceId,
			boolean secure) {
		mServiceId = serviceId;
		mDevice = device;
		mSecure = secure;
	}

	@Override
	public void connect() {
		BluetoothSocket socket = null;
		Log.d(TAG, "Starting Bluetooth connection.." + mDevice.getAddress());
		try {
			socket = mDevice
					.createRfcommSocketToServiceRecord(mServiceId);
			socket.connect();
			mInput = new DataInputStream(socket.getInputStream());
			mOutput = new DataOutputStream(socket.getOutputStream());
			mSocket = socket;
			onConnected();
		} catch (Exception e) {
			Log.e(TAG,
					"There was an error while establishing Bluetooth connection. Falling back..",
					e);
			// The failed socket is closed before a second one is tried.
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception closeError) {
				}
			}
			// The fallback runs when the first socket was created. Otherwise the failure is
			// reported straight away.
			if (socket != null) {
				// createRfcommSocket is looked up by name through reflection and called with the
				// integer 1. A failure in lookup, invocation or connect lands in the catch below
				// and reports a disconnect.
				Class<?> clazz = mDevice.getClass();
				Class<?>[] paramTypes = new Class<?>[] { Integer.TYPE };

				Method m;
				try {
					m = clazz
							.getMethod("createRfcommSocket", paramTypes);
					Object[] params = new Object[] { Integer.valueOf(1) };
					socket = (BluetoothSocket) m.invoke(
							mDevice, params);
					socket.connect();
					mSocket = socket;
					mInput = new DataInputStream(mSocket.getInputStream());
					mOutput = new DataOutputStream(mSocket.getOutputStream());
					onConnected();
				} catch (Exception e1) {
					Log.e(TAG,
							"Couldn't fallback while establishing Bluetooth connection.",
							e1);
					onDisconnected();
				}
			} else {
				onDisconnected();
			}
		}

	}

	@Override
	public void disconnect() {
		if (mInput != null) {
			try {
				mInput.close();
			} catch (Exception e) {
			}
			mInput = null;
		}

		if (mOutput != null) {
			try {
				mOutput.close();
			} catch (Exception e) {
			}
			mOutput = null;
		}

		// The socket is closed last, after both streams, with each close ignoring its error.
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (Exception e) {
			}
			mSocket = null;
		}

	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		if (mInput == null)
			throw new IOException();
		int ret = mInput.read(buf, off, len);
		// A negative result (end of stream) becomes an IOException.
		if (ret < 0)
			throw new IOException();
		return ret;
	}

	@Override
	public int write(byte[] buf, int off, int len) throws IOException {
		if (mOutput == null)
			throw new IOException();
		mOutput.write(buf, off, len);
		// Returns len because DataOutputStream writes every byte or throws.
		return len;
	}

	@Override
	public boolean requiresKeepAlive() {
		return false;
	}

}
