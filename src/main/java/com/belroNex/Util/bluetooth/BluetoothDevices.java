package com.belroNex.Util.bluetooth;

/**
 * Bluetooth device list<br/>
 *
 */
public class BluetoothDevices extends BluetoothDevicesBase {

}
