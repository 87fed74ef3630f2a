package com.belroNex.Util.PIM;

// Connection status of PIM
public enum PIMConnectionStatus {
    /**
     * CONNECTING counts as disconnected for the notice in PIMConnectionNotifier.
     */
    DISCONNECTED, CONNECTING, CONNECTED
}
