/*
 * Link states of ConnectionService; start() acts only from DISCONNECTED.
 */
package com.belroNex.Util.Devices.Connection;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
