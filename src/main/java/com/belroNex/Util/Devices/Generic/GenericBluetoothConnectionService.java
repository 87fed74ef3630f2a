/*
 * Provides one shared Bluetooth connection that pairs the base connection service with a
 * GenericProtocol and passes connection events on to registered listeners. Callers get it through
 * getInstance, register listeners with setConnectionListener and setMeterStatusListener, then call
 * start. Link changes arrive through onConnected and onDisconnected, which first run the base
 * handling and then notify every non-null listener in registration order.
 */
package com.belroNex.Util.Devices.Generic;

import android.content.Context;

import com.belroNex.Util.Devices.Connection.BluetoothConnectionService;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;
import com.belroNex.Util.Meter.Generic.IGenericMeterStatusListener;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class GenericBluetoothConnectionService extends BluetoothConnectionService<GenericProtocol> {
	
	static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Created lazily by getInstance and kept from then on; nothing in this class clears it.
	 */
	private static  GenericBluetoothConnectionService mInstance = null;
	
	private List<IConnectionServiceListener> mListeners = new LinkedList<IConnectionServiceListener>(); 

	private GenericBluetoothConnectionService(Context context, String address, String name, List<String> names) {
		super(context, address, name, SERVICE_UUID, new GenericProtocol(), names);
	}
	
	
	/**
	 * Only the first call's arguments are used; later calls return the existing instance and
	 * ignore context, address, name and names.
	 */
	public static GenericBluetoothConnectionService getInstance(Context context, String address, String name, List<String> names) {
		if (mInstance == null) {
			mInstance = new GenericBluetoothConnectionService(context, address, name, names);
		}
		return mInstance;
	}
	
	
	@Override
	public void start() {
		// Skips the base start when the service is already started, so a second call does nothing.
		if (!isStarted()) {
			super.start();
		}
	}
	
	
	/**
	 * Forwards to the protocol, which holds a single meter listener, so each call replaces the
	 * previous one.
	 */
	public void setMeterStatusListener(IGenericMeterStatusListener listener) {
		getProtocol().setMeterStatusListener(listener);
	}
	
	@Override
	public void onConnected() {
		// The base handling runs before any listener is notified.
		super.onConnected();
		if (mListeners != null) {
			for (IConnectionServiceListener listener : mListeners) {
				if (listener != null) {
					listener.onConnected();
				}
			}
		}
	}
	
	@Override
	public void onDisconnected() {
		super.onDisconnected();
		if (mListeners != null) {
			for (IConnectionServiceListener listener : mListeners) {
				if (listener != null) {
					listener.onDisconnected();
				}
			}
		}
	}
	
	public void setConnectionListener(IConnectionServiceListener listener) {
		// A listener already in the list is not added again, so it receives each event once.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
	
	@Override
	public void removeConnectionListener(IConnectionServiceListener ics) {
		mListeners.remove(ics);
	}

}
