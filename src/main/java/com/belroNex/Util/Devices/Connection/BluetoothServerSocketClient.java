/*
 * Wraps a socket already accepted by the server, so connect() only opens the data streams and
 * reports connected, or disconnected on failure. read and write pass through to those streams and
 * throw IOException once the streams are gone.
 */
package com.belroNex.Util.Devices.Connection;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BluetoothServerSocketClient extends ClientConnection {
	private static final String TAG = BluetoothServerSocketClient.class
			.getSimpleName();
	private BluetoothSocket mSocket;
	DataInputStream mInput;
	DataOutputStream mOutput;

	public BluetoothServerSocketClient(BluetoothSocket socket) {
		mSocket = socket;
	}

	@Override
	public void connect() {
		try {
			mInput = new DataInputStream(mSocket.getInputStream());
			mOutput = new DataOutputStream(mSocket.getOutputStream());
			Log.d(TAG, "CONNECTED..");
			onConnected();
		} catch (Exception e) {
			Log.e(TAG,
					"There was an error while establishing Bluetooth connection. Falling back..",
					e);
			onDisconnected();
		}

	}

	@Override
	public void disconnect() {
		// Each close ignores its own error so the socket is still closed if a stream close fails;
		// the fields are nulled so later reads and writes throw.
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
		// A null stream means connect() has not succeeded or disconnect() has run.
		if (mInput == null)
			throw new IOException();
		int ret = mInput.read(buf, off, len);
		// End of stream (-1) is reported as an IOException, so callers never see a negative count.
		if (ret < 0)
			throw new IOException();
		return ret;
	}

	@Override
	public int write(byte[] buf, int off, int len) throws IOException {
		if (mOutput == null)
			throw new IOException();
		mOutput.write(buf, off, len);
		// DataOutputStream writes the whole range or throws, so len is the count written.
		return len;
	}

	@Override
	public boolean requiresKeepAlive() {
		return false;
	}

}
