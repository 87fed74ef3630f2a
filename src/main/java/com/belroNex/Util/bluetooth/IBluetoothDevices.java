/*
 * Public API of a Bluetooth device picker: setup and teardown, listener registration, starting a
 * filtered device list, switching the adapter, pairing and address lookup, with selection typed
 * through IDeviceSelected for BluetoothDevice.
 */
package com.belroNex.Util.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.belroNex.Util.Devices.IDeviceSelected;
import com.belroNex.Util.IActivityListener;

import java.util.List;

public interface IBluetoothDevices extends IDeviceSelected<BluetoothDevice> {

    public void initialize(IActivityListener context);
    public void addActionListener(IBluetoothDevicesRunnable actionSink);
    public void removeActionListner(IBluetoothDevicesRunnable actionSink);
    /**
     * In the base implementation, filter entries match as lowercase name substrings and
     * excludedDevices match as addresses.
     */
    public void start(String caption, List<String> filter, List<String> excludedDevices);
    public void disableBluetooth();
    public boolean enableBluetooth();

    public void onDestroy();
    public List<BluetoothDevice> getDevices();
    public BluetoothDevice getDevice(String address);
    public boolean pairDevice(BluetoothDevice device);
    public void unpairDevice(BluetoothDevice device);
    public void reload();

    public void openSettings();
}
