/*
 * Callbacks a listener gets from the Bluetooth device classes: found devices, bond changes, search
 * start and stop, adapter on or off, the user's choice and service UUIDs, where the UUID may be
 * null.
 */
package com.belroNex.Util.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public interface IBluetoothDevicesRunnable {
    public void deviceFound(BluetoothDevice device);
    public void deviceBoundStateChanged(BluetoothDevice device, int previousState, int newState);
    public void deviceSearching(boolean searching);
    public void onStateChanged(boolean enabled);
    public void deviceSelected(BluetoothDevice device);
    public void deviceUIDAvailable(BluetoothDevice device, UUID uuid);
}
