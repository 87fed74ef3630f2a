/*
 * Drives a meter over a Bluetooth RFCOMM link and turns its replies into Handler messages.
 * ConnectThread opens the socket, then connected() starts a ConnectedThread. That thread cuts the
 * incoming bytes into replies ending in a carriage return and passes each one to a single-thread
 * executor for processCommand. Replies are acknowledged or rejected, update the cached meter
 * state, trip info and card data, and are posted to the caller's Handler. Outgoing commands go
 * through sendData, which frames each as "|" + command + "\r" and writes it at once only when no
 * command is awaiting a reply; the others wait in a static queue that advances on an 'A' reply or
 * after 5 s.
 */
package com.belroNex.Util.Meter.Pulsar;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.belroNex.Util.WeakRunnable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothMeterService {

	/**
	 * What-codes of the messages posted to the caller's Handler; DEVICE_NAME is the Bundle key
	 * that carries the name in MESSAGE_DEVICE_NAME.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_DEVICE_NAME = 2;
	public static final int MESSAGE_METER_BROADCAST = 3;
	public static final int MESSAGE_METER_DATA = 4;
	public static final int MESSAGE_METER_ERROR = 5;
	public static final String DEVICE_NAME = "device_name";

	private static final String TAG = "BluetoothMeterService";

	private static final String NAME = "PulsarBluetoothMeter";

	/** Uuid for SPP */
	static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

	private HandlerThread mHandlerThread;
	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private BluetoothAdapter mAdapter;
	/**
	 * Holds one of the ConnectionState values; after construction, every read and write of it
	 * holds this object's monitor.
	 */
	private int mStatus;
	
	public static final String COMAND_END = "\r";
	/**
	 * This queue is static, so every instance shares it, and its head is the command whose reply
	 * is awaited. The executor thread, the timeout's handler thread and callers' threads all touch
	 * it, which is why it is a concurrent queue.
	 */
	private static Queue<String> mCommands = new ConcurrentLinkedQueue<String>();

	// debugging
	private static final boolean D = false;

	/**
	 * Runs 5 s after a command is queued. It reports COMMAND_TIMED_OUT as arg1, drops the head
	 * command and writes the next one.
	 */
	Runnable mCommandTimeout;

	// meter state
	private MeterState mState;
	/**
	 * Both start as empty builds, so tripInfo() and creditCard() never return null, even before
	 * the first reply.
	 */
	private TripInfo mTripInfo = new TripInfo.Builder().build();
	private CreditCard mCreditCard = new CreditCard.Builder().build();

	/**
	 * This handler is built during field initialization, before the constructor body runs, on the
	 * thread that getPostLooper starts; the command timeout runs on it.
	 */
	private final Handler mInternalHandler = new Handler(getPostLooper());

	/**
	 * The handler receives every state, data and error message, so it must not be null.
	 */
	public BluetoothMeterService(Handler handler) {
		this.mCommandTimeout = new WeakRunnable<BluetoothMeterService>(this) {

			@Override
			public void run() {
				sendMessage(MESSAGE_METER_ERROR, ERROR.COMMAND_TIMED_OUT);

				stopCommandTimeout();
			}
		};
		this.mAdapter = BluetoothAdapter.getDefaultAdapter();
		this.mStatus = ConnectionState.NONE;
		this.mHandler = handler;
	}
	
	/**
	 * Creates and starts the HandlerThread on the first call only; HandlerThread.getLooper blocks
	 * until that thread's looper is ready.
	 */
	public android.os.Looper getPostLooper(){
      if(mHandlerThread == null){
            mHandlerThread = new HandlerThread("PulsarBluetoothMeterService");
            mHandlerThread.start();
      }
      return mHandlerThread.getLooper();
	}

	/**
	 * Posts the new state as arg1, with arg2 set to -1. connectionFailed and connectionLost rely
	 * on this to report NONE before they post their error message.
	 */
	private synchronized void setState(int state) {
		this.mStatus = state;

		// Give the new state to the Handler so the UI Activity can update
		this.mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return this.mStatus;
	}

	/**
	 * A pending attempt is closed only while the state is CONNECTING, an open link is always
	 * closed, and then a fresh ConnectThread starts and CONNECTING is posted.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure, UUID service_uid) {
		if (this.mStatus == ConnectionState.CONNECTING && this.mConnectThread != null) {
			this.mConnectThread.cancel();
			this.mConnectThread = null;
		}

		if (this.mConnectedThread != null) {
			this.mConnectedThread.cancel();
			this.mConnectedThread = null;
		}

		this.mConnectThread = new ConnectThread(device, secure, service_uid);
		this.mConnectThread.start();
		setState(ConnectionState.CONNECTING);
	}

	/**
	 * Runs on the ConnectThread once its socket is up. "RI" goes out before CONNECTED is set,
	 * which works because sendData writes through mConnectedThread directly and does not check
	 * mStatus.
	 */
	protected synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		if (this.mConnectThread != null) {
			this.mConnectThread.cancel();
			this.mConnectThread = null;
		}

		if (this.mConnectedThread != null) {
			this.mConnectedThread.cancel();
			this.mConnectedThread = null;
		}

		this.mConnectedThread = new ConnectedThread(socket);
		this.mConnectedThread.start(); 

		sendData("RI");

		setState(ConnectionState.CONNECTED);
	}

	/**
	 * Closing the reader's socket makes its blocked read fail. So besides the NONE posted here,
	 * the reader also reports LOST_CONNECTION and posts NONE again.
	 */
	public synchronized void disconnect() {
		if (this.mConnectThread != null) {
			this.mConnectThread.cancel();
			this.mConnectThread = null;
		}

		if (this.mConnectedThread != null) {
			this.mConnectedThread.cancel();
			this.mConnectedThread = null;
		}

		setState(ConnectionState.NONE);
	}

	/**
	 * Copies the thread reference under the lock so that the blocking stream write runs without
	 * holding the monitor; the data is dropped unless the state is CONNECTED.
	 */
	private void write(String out) {
		if (out == null)
			return;
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			if (this.mStatus != ConnectionState.CONNECTED)
				return;
			r = this.mConnectedThread;
		}
		// Perform the write unsynchronized
		r.write(out);
	}

	/**
	 * Here and in connectionLost the error code travels as msg.obj, whereas the command timeout
	 * puts its code in arg1.
	 */
	private void connectionFailed() {
		BluetoothMeterService.this.setState(ConnectionState.NONE);
		Message msg = BluetoothMeterService.this.mHandler.obtainMessage(MESSAGE_METER_ERROR, Integer.valueOf(ERROR.CONNECT_FAILED));
		BluetoothMeterService.this.mHandler.sendMessage(msg);
	}

	private void connectionLost() {
		BluetoothMeterService.this.setState(ConnectionState.NONE);
		Message msg = BluetoothMeterService.this.mHandler.obtainMessage(MESSAGE_METER_ERROR, Integer.valueOf(ERROR.LOST_CONNECTION));
		BluetoothMeterService.this.mHandler.sendMessage(msg);
	}

	public void config() {
		sendData("CX" + new String(new byte[] { 0x02 }));
	}

	public MeterState activeState() {
		return this.mState;
	}
	
	public int workingState(){
		return 0;
	}

	/**
	 * Replies run one at a time, in arrival order, on the single-thread executor; a null reply or
	 * a shut-down executor means the reply is dropped silently.
	 */
	public void queueCommand(final String command) {
	if(command != null && mExecutorService != null && !mExecutorService.isShutdown() && !mExecutorService.isTerminated()){
			mExecutorService.submit(new Runnable() {
				@Override
				public void run() {
					processCommand(command);
				}
			});
	}
	}

	/**
	 * A frame starts with '|', then a group letter and a type letter. For example, "|IF" + data
	 * goes to dataReceived('F', data) and is acked, while "|A" plus any type letter clears the
	 * head command. A reply under three characters, or one without the leading '|', is answered
	 * with NK, and other groups get no answer.
	 */
	protected void processCommand(String command) {
		if (command.length() < 3 || command.charAt(0) != '|') {
			nackIt();
		} else {
			final char command_group = command.charAt(1);
			final char command_type = command.charAt(2);
			switch (command_group) {
			case 'A':
				stopCommandTimeout();
				break;
			case 'I':
			case 'T':
				dataReceived(command_type, command.substring(3));
				ackIt();
				break;
			}
		}
	}

	private void dataReceived(char command_type, String data) {
		switch (command_type) {
		case 'T':
			this.onStateChanged(MeterState.TIME_OFF, data);
			break;
		case 'D': {
			sendMessage(MESSAGE_DEVICE_NAME, 0, 0, DEVICE_NAME, "PULSAR" + data);
			break;
		}
		case 'F': {
			onFareData(data);
			break;
		}
		case 'I':
			this.onStateChanged(MeterState.VACANT, data);
			break;
		case 'A':
			this.onStateChanged(MeterState.HIRED, data);
			break;
		case 'N': {
			this.mCreditCard = new CreditCard.Builder().from(data).build();
			sendMessage(MESSAGE_METER_BROADCAST, BroadcastType.CREDIT_CARD_DATA.getValue());
			break;
		}
		}

	}

	/**
	 * Trip info is replaced before the message is posted, so tripInfo() already holds the new
	 * figures when the receiver handles TRIP_INFO.
	 */
	private void onFareData(String data) {
		parseFareData(data);

		sendMessage(MESSAGE_METER_DATA, DataType.TRIP_INFO.getValue());
	}

	private void sendMessage(int type, int arg1) {
		sendMessage(type, arg1, 0, null, null);
	}

	private void sendMessage(int type, int arg1, int arg2) {
		sendMessage(type, arg1, arg2, null, null);
	}

	/**
	 * A Bundle is always attached; it stays empty unless a non-empty key is given.
	 */
	private void sendMessage(int type, int arg1, int arg2, String bundleKey, String bundleValue) {
		Message msg = this.mHandler.obtainMessage(type);
		Bundle data = new Bundle();
		if (bundleKey != null && bundleKey.length() > 0)
			data.putString(bundleKey, bundleValue);
		msg.setData(data);
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		this.mHandler.sendMessage(msg);
	}

	/**
	 * VACANT clears the trip and card data before the broadcast; any trailing data is parsed only
	 * after the broadcast has been posted.
	 */
	private void onStateChanged(MeterState state, String data) {
		this.mState = state;

		if (this.mState == MeterState.VACANT) {
			clearPrevious();
		}

		sendMessage(MESSAGE_METER_BROADCAST, BroadcastType.STATE_CHANGE.getValue(), state.getValue());

		if (data != null && data.length() > 0)
			parseFareData(data);

	}

	private void clearPrevious() {
		mTripInfo = new TripInfo.Builder().build();
		mCreditCard = new CreditCard.Builder().build();
	}

	/**
	 * Data shorter than 14 characters, or not numeric, yields an all-zero TripInfo, so such a
	 * reply resets the trip figures.
	 */
	private void parseFareData(String data) {
		mTripInfo = new TripInfo.Builder().from(data).build();
	}

	/**
	 * AK is written at once and never queued. Any other command is written only if the queue was
	 * empty, then queued with a timeout. For example, sending CE while RS awaits its reply just
	 * queues CE, and stopCommandTimeout writes it once RS is cleared.
	 */
	private void sendData(String data) {
		boolean isAcknowledge = data.equalsIgnoreCase("AK");

		if (mCommands.isEmpty() || isAcknowledge) {
			if (mConnectedThread != null){
				System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
				System.out.println("Data send");
				System.out.println("|" + data + COMAND_END);
				System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
				mConnectedThread.write("|" + data + COMAND_END);
			}
		}
		if (!isAcknowledge) {
			mCommands.add(data);
			startCommandTimeout();
		}
	}

	/**
	 * Each queued command posts the same runnable again; removeCallbacks in stopCommandTimeout
	 * clears every pending copy.
	 */
	private void startCommandTimeout() {
		this.mInternalHandler.postDelayed(this.mCommandTimeout, 5000);
	}

	/**
	 * Called on an 'A' reply or a timeout. Drops the head, cancels the timeout and writes the next
	 * queued command with a new timeout.
	 */
	private void stopCommandTimeout() {
		if (!mCommands.isEmpty())
			mCommands.poll();

		this.mInternalHandler.removeCallbacks(this.mCommandTimeout);
		if (!mCommands.isEmpty()) {
			String data = mCommands.peek();
			if (mConnectedThread != null && data != null){
				System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
				System.out.println("Data send");
				System.out.println("|" + data + COMAND_END);
				System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
				this.mConnectedThread.write("|" + data + COMAND_END);
			}
			startCommandTimeout();
		}
	}

	/**
	 * NK goes through the queue like any command, so it too waits for an 'A' reply or the timeout,
	 * whereas AK bypasses the queue.
	 */
	private void nackIt() {
		sendData("NK");
	}

	private void ackIt() {
		sendData("AK");
	}

	/**
	 * Opens the RFCOMM socket on its own thread because connect() blocks. Failures are reported
	 * only for a bonded device, or also for a bonding device when the socket could not be created;
	 * in other cases the attempt ends quietly and the state stays CONNECTING.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket bSocket;
		private final BluetoothDevice bDevice;
		private final int bondState;

		@SuppressLint("NewApi") public ConnectThread(BluetoothDevice device, boolean secure, UUID service_uid) {
			this.bDevice = device;

			this.bondState = this.bDevice.getBondState();

			BluetoothSocket tmp = null;

			// Get a BluetoothSocket for a connection with the
			// given BluetoothDevice
			try {
				if (secure) {
					tmp = this.bDevice.createRfcommSocketToServiceRecord(service_uid);
				} else {
					tmp = this.bDevice.createInsecureRfcommSocketToServiceRecord(service_uid);
				}
			} catch (IOException e) {
				if (bondState == BluetoothDevice.BOND_BONDED)
					connectionFailed();
				Log.e(BluetoothMeterService.TAG, "create() failed", e);
			}
			this.bSocket = tmp;
		}

		public void run() {
			if (this.bSocket == null) {
				if (this.bondState != BluetoothDevice.BOND_NONE) {
					connectionFailed();
				}

				return;
			}

			setName("ConnectThread");

			// Always cancel discovery before connecting
			mAdapter.cancelDiscovery();

			// Make a connection to the BluetoothSocket
			try {
				// This is a blocking call and will only return on a
				// successful connection or an exception
				this.bSocket.connect();
			} catch (IOException e) {
				if (this.bondState == BluetoothDevice.BOND_BONDED) {
					connectionFailed();

					// Close the socket
					try {
						this.bSocket.close();
					} catch (IOException e2) {
						Log.e(BluetoothMeterService.TAG, "unable to close() socket during connection failure", e2);
					}
				}
				return;
			}

			// Reset the ConnectThread because we're done
			synchronized (BluetoothMeterService.this) {
				// The field is cleared before calling connected(), because connected() cancels any
				// non-null mConnectThread, and that would close the very socket being handed on.
				BluetoothMeterService.this.mConnectThread = null;
			}

			// Start the connected thread
			connected(this.bSocket, this.bDevice);
		}

		/**
		 * Closing the socket aborts a blocked connect(); for a bonded device, run then reports
		 * this as CONNECT_FAILED.
		 */
		public void cancel() {
			if (this.bSocket == null)
				return;
			try {
				this.bSocket.close();
			} catch (IOException e) {
				Log.e(BluetoothMeterService.TAG, "close() of connect socket failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket bSocket;
		private final InputStream inStream;
		private final OutputStream outStream;

		public ConnectedThread(BluetoothSocket socket) {
			this.bSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the BluetoothSocket input and output streams
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(BluetoothMeterService.TAG, "temp sockets not created", e);
			}

			this.inStream = tmpIn;
			this.outStream = tmpOut;
		}

		/**
		 * Reads up to 300 bytes at a time and keeps any unterminated tail in inputBuffer for the
		 * next read. A read of zero or fewer bytes is skipped and reading goes on, while an
		 * IOException reports LOST_CONNECTION and ends the thread.
		 */
		public void run() {
			byte[] buffer = new byte[300];
			int bytes;
			final int INPUT_BUFFER_SIZE = 300;
			String ender = BluetoothMeterService.COMAND_END;

			StringBuffer inputBuffer = new StringBuffer(INPUT_BUFFER_SIZE);

			// Keep listening to the InputStream while connected
			while (true) {
				try {
					// Read from the InputStream
					bytes = this.inStream.read(buffer, 0, INPUT_BUFFER_SIZE);
					String chunk = null;
					if (bytes > 0) {
						chunk = new String(buffer, 0, bytes);
						System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
						System.out.println("Data received");
						System.out.println(chunk);
						System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
					}
					// Concatenate bytes to buffer and search for the
					// command terminator
					if (chunk == null)
						continue;
					// Example: with inputBuffer "|TF12" and chunk "34\r|A", the loop queues
					// "|TF1234", empties the buffer and keeps "|A" as the new tail.
					int endIndex = chunk.indexOf(ender);
					while (endIndex != -1) {
						String command = inputBuffer.toString() + chunk.substring(0, endIndex);
						/** process command **/
						queueCommand(command);
						inputBuffer.delete(0, inputBuffer.length());
						chunk = chunk.substring(endIndex + 1);
						endIndex = chunk.indexOf(ender);
					}
					inputBuffer.append(chunk);

				} catch (IOException e) {
					Log.e(BluetoothMeterService.TAG, "disconnected", e);
					connectionLost();
					break;
				}
			}
		}

		/**
		 * Uses the platform default charset; write errors are only logged, so callers never learn
		 * of them.
		 */
		public void write(String str) {
			try {
				this.outStream.write(str.getBytes());
			} catch (IOException e) {
				Log.e(BluetoothMeterService.TAG, "Exception during write", e);
			}
		}

		public void cancel() {
			try {
				this.bSocket.close();
				this.inStream.close();
				this.outStream.close();
			} catch (IOException e) {
				Log.e(BluetoothMeterService.TAG, "close() of connect socket failed", e);
			}
		}
	}

	public TripInfo tripInfo() {
		return this.mTripInfo;
	}

	public CreditCard creditCard() {
		return this.mCreditCard;
	}

	/**
	 * Set with the other field initializers before the constructor body runs, so queueCommand can
	 * use it as soon as the reader starts.
	 */
	private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

	public void disableMeter() {
		sendData("CD");
	}

	public void enableMeter() {
		sendData("CE");
	}

	/**
	 * Only queues RF; tripInfo() changes later, when an F-type reply is parsed.
	 */
	public void getTripInfo() {
		sendData("RF");
	}

	public void getMeterStatus() {
		sendData("RS");
	}

}
