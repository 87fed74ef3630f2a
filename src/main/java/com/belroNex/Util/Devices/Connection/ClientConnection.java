package com.belroNex.Util.Devices.Connection;

import android.util.Log;

import java.io.IOException;

/**
 * A Connection represents the low-level connection to a single Terminal device.
 */
public abstract class ClientConnection {

	private static final String TAG = ClientConnection.class.getSimpleName();

	/**
	 * Only one listener is held; adding a listener replaces the previous one.
	 */
	private IClientConnectionListener mConnectionListener;

	/**
	 * Connects the transport
	 */
	public abstract void connect();

	/**
	 * Disconnect the transport
	 */
	public abstract void disconnect();

	/**
	 * Reads data from a generic transport
	 * 
	 * @param buf
	 *            the buffer that will contain any read data
	 * @param off
	 *            the offset inside the buffer at which to start writing
	 * @param len
	 *            the maximum number of bytes to read
	 * @return the number of bytes actually read
	 * @throws IOException
	 */
	public abstract int read(byte[] buf, int off, int len) throws IOException;

	/**
	 * Writes data to a generic transport
	 * 
	 * @param buf
	 *            the buffer that contains the bytes to write
	 * @param off
	 *            the offset inside the buffer of the first byte to write
	 * @param len
	 *            the maximum number of bytes to write
	 * @return the number of bytes actually written
	 * @throws IOException
	 */
	public abstract int write(byte[] buf, int off, int len) throws IOException;

	/**
	 * Fired when the terminal is connected
	 */
	protected void onConnected() {
		Log.d(TAG, "Client connected");
		if (mConnectionListener != null)
			mConnectionListener.onConnected();
	}

	/**
	 * Fired when the terminal is disconnected
	 */
	protected void onDisconnected() {
		// With no listener, connection events are dropped without notice.
		if (mConnectionListener != null)
			mConnectionListener.onDisconnected();
	}

	public void addConnectionListener(IClientConnectionListener listener) {
		mConnectionListener = listener;
	}

	/**
	 * Clears whatever listener is set, whatever the argument.
	 */
	public void removeConnectionListener(IClientConnectionListener listener) {
		mConnectionListener = null;
	}
	
	/**
	 * Tells the caller whether keep-alive commands must be sent. Both Bluetooth clients return
	 * false.
	 */
	public abstract boolean requiresKeepAlive();

}
