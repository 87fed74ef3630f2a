/*
 * Codes for MESSAGE_METER_ERROR: carried in arg1 for a command timeout, and as the message object
 * for a connect failure or a lost link.
 */
package com.belroNex.Util.Meter.Pulsar;

public final class ERROR {
	public static int COMMAND_FAILED = 1;
    public static int COMMAND_TIMED_OUT = 2;
    public static int CONNECT_FAILED = 3;
    public static int LOST_CONNECTION = 4;
    public static int OK = 5;
}
