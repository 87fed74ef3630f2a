/*
 * Callback taking an integer argument and result for driver event notification.
 */
package com.belroNex.Util.USBSerial.Driver.framework;

public interface EventRunnable {
	
	public void run(int arg, int result);
}
