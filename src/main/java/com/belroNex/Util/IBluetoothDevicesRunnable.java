/*
 * Events BluetoothDevices forwards to its listeners: scan start and stop, new devices, bond
 * changes, selection, and a device UUID that may be null.
 */
package com.belroNex.Util;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public interface IBluetoothDevicesRunnable {
	public void deviceSelected(BluetoothDevice device);
	public void deviceSearching(boolean scan);
	public void deviceBoundStateChanged(BluetoothDevice device, int oldState, int newState);
	public void deviceFound(BluetoothDevice device);
	public void deviceUIDAvailable(BluetoothDevice device, UUID id);
}
