/*
 * Callback through which the host's device list reports the chosen device.
 */
package com.belroNex.Util;

import android.bluetooth.BluetoothDevice;

public interface IBluetoothDeviceSelected {
	public void deviceSelected(BluetoothDevice device);
}
