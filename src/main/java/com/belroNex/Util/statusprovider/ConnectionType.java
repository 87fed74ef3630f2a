/*
 * Transport choices passed through StatusProvider.getProvider to each provider's initialize.
 */
package com.belroNex.Util.statusprovider;

public enum ConnectionType
{
    Bluetooth, Usb, Wifi
}
