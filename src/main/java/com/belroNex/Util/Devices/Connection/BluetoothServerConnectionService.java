/*
 * Runs a Bluetooth RFCOMM server that waits for one client, wraps the accepted socket and hands it
 * to the base connection service. connect() stops any earlier listener and may ask for
 * discoverability. It then either listens at once or turns the adapter on and lets the
 * state-change receiver start listening when the adapter reports on. A timeout thread armed around
 * each accept disables the adapter after 30 seconds without connected devices; the receiver then
 * sees the adapter go off and turns it back on, which restarts listening. Connected state is
 * published per service name in a map shared through BluetoothConnectionService.
 */
package com.belroNex.Util.Devices.Connection;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.belroNex.Util.IActivityRunnerListener;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothServerConnectionService<P extends ClientProtocol> extends ConnectionService<P> implements
		IActivityRunnerListener {
	private static final String TAG = BluetoothServerConnectionService.class
			.getSimpleName();
	/**
	 * Milliseconds a single accept may wait before TimeoutThread acts; 30000 ms is 30 s.
	 */
	private static final long CONNECTION_TIMEOUT = 30000;//30s
	
	/**
	 * Request code matched in onActivityResult for the adapter-enable result.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
       
	// Member fields
	private final BluetoothAdapter mAdapter;
	/**
	 * Current listener; null means none is running, which startListening checks before starting
	 * another.
	 */
	private AcceptThread mSecureAcceptThread;
	private UUID mServiceId;
	private String mServiceName;
	/**
	 * Null at construction makes connect() request discoverability; after an accept it holds the
	 * client's address, which getID returns.
	 */
	private String mBluetoothAddress;
	/**
	 * Counts disconnect reports; the accept failure path disables the adapter once this exceeds 10
	 * and no devices are connected.
	 */
	private int mRetries;
	/**
	 * True between requesting enable on the adapter and the result arriving, so enableBluetooth
	 * does not issue a second enable.
	 */
	private AtomicBoolean mBluetoothEnabling = new AtomicBoolean(false);
	private TimeoutThread mTimeoutThread;


	/**
	 * Drives the enable and listen cycle. When the adapter turns on, it clears the pending flag
	 * and listens. When the adapter turns off, it reports a disconnect and enables the adapter
	 * again, so a disable by the timeout or retry logic acts as a restart.
	 */
	final private BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
	        {
	            final int state = 
	            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
	            if (state == BluetoothAdapter.STATE_ON)
	            {
		            mBluetoothEnabling.set(false);
	            	startListening();
	            }
	            else if (state == BluetoothAdapter.STATE_OFF)
	            {
		            onDisconnected();
		            mBluetoothEnabling.set(false);
		            enableBluetooth();
	            }
	        }
	    }
	};
	
	public BluetoothServerConnectionService(Context context, String bluetoothAddress, String serviceName, UUID serviceId, P protocol) {
		super(context, protocol);
		mServiceName = serviceName;
		mServiceId = serviceId;
		// Get local Bluetooth adapter
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mBluetoothAddress = bluetoothAddress;
		// Registered here and unregistered only by disconnect(true), so the receiver lives as long
		// as the service.
		registerBluetoothReceivers();
	}
	
	private void registerBluetoothReceivers()
	{
		IntentFilter intentFilter =
 			    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		getContext().registerReceiver(mReceiver, intentFilter);
	}
	
	private void startTimeout()
	{
		// Stops any running timer first so an earlier timer cannot fire alongside the new one.
		cancelTimeout();
		mTimeoutThread = new TimeoutThread();
		mTimeoutThread.start();
	}
	
	private void cancelTimeout()
	{
		if(mTimeoutThread != null)
		{
			// The flag is set before the interrupt so the woken thread skips its disable logic.
			mTimeoutThread.cancel();
			mTimeoutThread.interrupt();
			mTimeoutThread = null;
		}
	}

	@Override
	protected void setConnection(ClientConnection connection) {
		super.setConnection(connection);
		// Once a client connection is set, the server socket is closed and the accept thread
		// dropped, so only one client is served until connect() runs again.
		cancel();
	}

	/*
	 * Allows to connect to the terminal
	 */
	@Override
	public void connect() {
		try {
			// Closing an earlier listener first lets connect() be called repeatedly without
			// leaving a second server socket open.
			cancel();
			if(mBluetoothAddress == null)
			{
				ensureDiscoverable();
			}
			// Listens now only if the adapter is already on; otherwise the receiver or
			// onActivityResult starts listening after it turns on.
			if(enableBluetooth())
			{
				startListening();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startListening()
	{
		if (mSecureAcceptThread == null) {
			mSecureAcceptThread = new AcceptThread(true);
			mSecureAcceptThread.start();
		}
	}
	
	/**
	 * Returns true only when listening can start now. Example: with the adapter off and the flag
	 * false, the flag is set, enable is requested and false is returned. A later call while
	 * enabling finds the flag true and returns false without a second request.
	 */
	private boolean enableBluetooth()
	{
        if (mAdapter != null && !mAdapter.isEnabled()  && mBluetoothEnabling.compareAndSet(false, true)) {
            mAdapter.enable();
            return false;
        }
        return !mBluetoothEnabling.get();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	    if (requestCode == REQUEST_ENABLE_BT) {
	        if(resultCode == Activity.RESULT_OK){
	            mBluetoothEnabling.set(false);
	            startListening();
	        }
	        else
	        {
	            // A refused request falls back to enabling the adapter directly.
	            mBluetoothEnabling.set(false);
	            enableBluetooth();
	            Log.d(TAG, "BT not enabled");
	        }
	    }
	}
	

	/**
	 * Stop the accept thread
	 */
	private void cancel() {
	    // Closing the server socket makes a blocked accept() throw, so the accept thread ends
	    // through its failure path.
	    if (mSecureAcceptThread != null) {mSecureAcceptThread.cancel(); mSecureAcceptThread = null;}
	}
	
	private void ensureDiscoverable() {
	    // Asks the user for 300 seconds of discoverability only when the adapter is not already
	    // connectable and discoverable.
	    if (mAdapter.getScanMode() !=
	        BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
	        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
	        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
	        getContext().startActivity(discoverableIntent);
	    }
	}
	

	@Override
	protected void disconnect(boolean closeConnection) {
        // A call with false leaves the timer, listener and receiver running.
        if(closeConnection)
        {
        	cancelTimeout();
        	cancel();
        	unregisterReceivers();
        }
	}
	
	private void unregisterReceivers()
	{
		if(getContext() != null)
			getContext().unregisterReceiver(mReceiver);
	}

	@Override
	public String getID() {
		return mBluetoothAddress;
	}
	
	@Override
	public void onConnected()
	{
		super.onConnected();
		// Guarded by the lock BluetoothConnectionService exposes with the map, keyed by this
		// service's name.
		synchronized (BluetoothConnectionService.mConnectedDevicesLock) {
			BluetoothConnectionService.mConnectedDevices.put(mServiceName, true);
		}
	}
	
	@Override
	public void onDisconnected()
	{
		super.onDisconnected();
		synchronized (BluetoothConnectionService.mConnectedDevicesLock) {
			BluetoothConnectionService.mConnectedDevices.put(mServiceName, false);
		}
	    // Every disconnect report, including failed accepts and timeouts, counts toward the limit
	    // checked in AcceptThread.run.
	    mRetries++;
	}
	
	@Override
	protected FileClientConnection getFileConnection() throws IOException {
		return null;
	}
	
	/**
	 * This thread runs while listening for incoming connections. It behaves
	 * like a server-side client. It runs until a connection is accepted
	 * (or until cancelled).
	 */
	private class AcceptThread extends Thread {
		// The local server socket
		private final BluetoothServerSocket mmServerSocket;
		private String mSocketType;

		/**
		 * A secure flag selects an authenticated listener. An insecure one is created only on API
		 * level 10 and above; otherwise the socket stays null. A creation failure reports a
		 * disconnect unless a connection is already up.
		 */
		public AcceptThread(boolean secure) {
			BluetoothServerSocket tmp = null;
			mSocketType = secure ? "Secure":"Insecure";

			Log.i(TAG, "Create a new listening server socket with: " + mSocketType + " connection.");
			Log.i(TAG, "SERVICE NAME "+mServiceName + " SERVICE UDID: "+mServiceId);
			// Create a new listening server socket
			try {
				if (secure) {
				    tmp = mAdapter.listenUsingRfcommWithServiceRecord(mServiceName, mServiceId);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				    tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord(mServiceName, mServiceId);
				}
			} catch (Exception e) {
				Log.e(TAG, "Socket Type: " + mSocketType + "listen() failed", e);
				if(getConnectionState() != ConnectionState.CONNECTED)
				{
	                onDisconnected();
				}
			}
			mmServerSocket = tmp;
		}

		public void run() {
			Log.i(TAG, "Socket Type: " + mSocketType  + "BEGIN mAcceptThread" + this);
			setName("AcceptThread" + mSocketType);

			BluetoothSocket socket = null;
			// Armed before the blocking accept so a listener waiting with no client is acted on
			// after 30 s.
			startTimeout();

			// Listen to the server socket if we're not connected
			try {
				// This is a blocking call and will only return on a
				// successful connection or an exception
				socket = mmServerSocket.accept();
				// A client arrived in time, so the timer is stopped before the connection is
				// handed over.
				cancelTimeout();
				Log.i(TAG, "New client accepted");
				// Storing the remote address makes getID identify the accepted client.
				if(socket.getRemoteDevice() != null)
			    	mBluetoothAddress = socket.getRemoteDevice().getAddress();

				setConnection(new BluetoothServerSocketClient(socket));
			} catch (Exception e) {
				// With more than 10 counted disconnects and no connected devices, the adapter is
				// disabled, and the receiver then re-enables it. Example: after 11 disconnects
				// have been counted, the next accept failure sees mRetries 11 and resets it to 0.
				if(mRetries > 10 && !BluetoothConnectionService.hasConnectedDevices())
				{
				    mAdapter.disable();	
				    mRetries = 0;
				}
				Log.e(TAG, "Socket Type: " + mSocketType + "accept() failed", e);
				// Clears the field only if it still points at this thread, so a listener started
				// since is not lost.
				if (mSecureAcceptThread == this)
					mSecureAcceptThread = null;
				if(getConnectionState() != ConnectionState.CONNECTED)
				{
	                onDisconnected();
				}
			}

		}
		
		public void cancel() {
			Log.d(TAG, "Socket Type" + mSocketType + "cancel " + this);
			try {
				if (mmServerSocket != null)
					mmServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "Socket Type" + mSocketType + "close() of server failed", e);
			}
		}
	}
   
    
	/**
	 * Fires once after CONNECTION_TIMEOUT unless cancelled; with devices connected it re-arms
	 * instead of disabling the adapter.
	 */
	private class TimeoutThread extends Thread
	{
		private boolean mCanceled;
		@Override
		public void run() {
			try {
				sleep(CONNECTION_TIMEOUT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Disabling the adapter triggers the receiver's off branch, which re-enables Bluetooth
			// and so restarts listening; the retry count is reset here as well.
			if(!mCanceled  && !BluetoothConnectionService.hasConnectedDevices())
			{
	            BluetoothServerConnectionService.this.cancel();
			    onDisconnected();
			    mAdapter.disable();
			    mRetries = 0;
			}
			else if(!mCanceled)
			{
				// Replaces itself with a fresh 30 s timer; startTimeout cancels this thread's flag
				// before starting the next.
				startTimeout();
			}
		}
		public void cancel()
		{
			this.mCanceled = true;
		}
	}

}
