/*
 * How a card reader links to the device; Bluetooth is the only value.
 */
package com.belroNex.CardReader;

public enum ConnectionType {
    Bluetooth
}
