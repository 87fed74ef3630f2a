/*
 * Kinds of transport a device connection can use, including none.
 */
package com.belroNex.Util.Devices.Connection;

public enum ConnectionType {
    None,
    Bluetooth,
    BluetoothServer,
    Usb,
    //Wi-Fi
    Wifi
};
