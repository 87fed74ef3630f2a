package ca.galsaren.meter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

/**
 * Opens an RFCOMM socket to the meter off the calling thread and hands it to the service once
 * connected.
 */
final class ConnectThread extends Thread {
	
	private BluetoothMeterService service;
	private String securityLabel;
	private final BluetoothDevice device;
	private final BluetoothSocket socket;
	
	public ConnectThread(BluetoothMeterService service, BluetoothDevice device, boolean secure) {
		
		super();
		
		this.service = service;
		this.device = device;
		this.securityLabel = secure ? "Secure" : "Insecure";

		// Get a BluetoothSocket for a connection with the
        // given BluetoothDevice
        BluetoothSocket tmp = null;
        
        try {
            if (secure) {
                tmp = device.createRfcommSocketToServiceRecord(BluetoothMeterService.SERVICE_UUID);
            } else {
                tmp = device.createInsecureRfcommSocketToServiceRecord(BluetoothMeterService.SERVICE_UUID);
            }
        } catch (IOException e) {
            Log.e("BluetoothMeterService", "Socket Type: " + securityLabel + "create() failed", e);
        }
        
        this.socket = tmp;
        
	}

	public final void closeSocket() {
		if (this.socket == null) {
			return;
		}
		try {
			this.socket.close();
		} catch (IOException e) {
			Log.e("BluetoothMeterService", "close() of connect " + securityLabel + " socket failed", e);
		}
	}
	
	/**
	 * A running discovery slows the connection, so it is cancelled first. connect() blocks this
	 * thread until it succeeds or fails.
	 */
	@Override
	public final void run() {
		
		// Cancel discovery before connecting
        this.service.bluetoothAdapter.cancelDiscovery();

        if (this.socket == null) {
    		// No socket could be created: return the state to 0 and post error 1.
    		this.service.setState(0);
    		this.service.callbackHandler.obtainMessage(BluetoothMeterService.MESSAGE_METER_ERROR, 1, 0).sendToTarget();
            return;
        }

        // Make a connection to the BluetoothSocket
        try {
            // This is a blocking call and will only return on a
            // successful connection or an exception
          this.socket.connect();
        } catch (IOException e) {
            // Close the socket
            try {
                this.socket.close();
            } catch (IOException e2) {
                Log.e("BluetoothMeterService", "unable to close() " + this.securityLabel + " socket during connection failure", e2);
            }
            
    		// A failed connect returns the state to 0 and posts error 1.
    		this.service.setState(0);
    		this.service.callbackHandler.obtainMessage(BluetoothMeterService.MESSAGE_METER_ERROR, 1, 0).sendToTarget();
            
            return;
        }

        // Reset the ConnectThread
        synchronized (this.service) {
        	// The field is cleared under the service lock before the handover.
        	// manageConnectedSocket closes any socket still held through connectThread, which here
        	// would be the one being handed over.
        	this.service.connectThread = null;
        }

        // Start the connected thread
        this.service.manageConnectedSocket(this.socket, this.device, this.securityLabel);

	}
	
}
