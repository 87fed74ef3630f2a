package com.belroNex.Util.wifi;

/**
 * One client of the hosted access point, as read from the ARP table: whether it answered a
 * reachability check.
 */
public class ClientScanResult {
    private final boolean mReachable;

    public ClientScanResult(boolean reachable) {
        mReachable = reachable;
    }

    public boolean isReachable() {
        return mReachable;
    }
}
