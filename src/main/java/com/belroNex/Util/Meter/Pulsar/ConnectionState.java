package com.belroNex.Util.Meter.Pulsar;

/**
 * Int states kept in mStatus and sent as arg1 of MESSAGE_STATE_CHANGE.
 */
public final class ConnectionState{
	//The status of the connection
    public static final int NONE = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
}
