/*
 * Keeps one shared Yelo Bluetooth connection service built on a YeloProtocol created in the
 * constructor. Starting it is guarded against repeats, and meter status listeners are handed
 * straight to that protocol.
 */
package com.belroNex.Util.Devices.Yelo;

import android.content.Context;

import com.belroNex.Util.Devices.Connection.BluetoothConnectionService;
import com.belroNex.Util.Meter.Yelo.IYeloMeterStatusListener;

import java.util.List;
import java.util.UUID;

public class YeloBluetoothConnectionService extends BluetoothConnectionService<YeloProtocol>{
	final static UUID SERVICE_UUID =  UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");


	private static Object mLock = new Object();
	private static YeloBluetoothConnectionService mInstance;

	private YeloBluetoothConnectionService(Context context, String deviceHubAddress, String deviceHubName, List<String> deviceMacAddresses) {
		super(context, deviceHubAddress, deviceHubName, SERVICE_UUID, new YeloProtocol(), deviceMacAddresses, 0);
	}

	@Override
	public void start() {
		// Skips super.start once isStarted reports true, so calling start again on the shared
		// instance does not start the base service a second time.
		if(!isStarted()){
			super.start();
		}
		
	}

	/**
	 * Only the first call builds the instance from its arguments; later calls return that same
	 * object and ignore the hub address, name and MAC list they pass.
	 */
	public static YeloBluetoothConnectionService getInstance(Context context, String deviceHubAddress, String deviceHubName, List<String> deviceMacAddresses) {
		if (mInstance == null) {
			synchronized (mLock) {
				if (mInstance == null) {
					mInstance = new YeloBluetoothConnectionService(context, deviceHubAddress, deviceHubName, deviceMacAddresses);
				}
			}
		}
		return mInstance;
	}



	public void setMeterStatusListener(
			IYeloMeterStatusListener listener) {
		getProtocol().setMeterStatusListener(listener);
	}


}
