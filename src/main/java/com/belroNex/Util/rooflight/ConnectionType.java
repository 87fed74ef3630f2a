/*
 * Transport choices passed through RoofLight.getRoofLight to each light's initialize.
 */
package com.belroNex.Util.rooflight;

public enum ConnectionType
{
    Bluetooth, Usb, Wifi
}
