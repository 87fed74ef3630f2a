/*
 * Callback receiving each value read and a disconnect notice.
 */
package com.belroNex.Util.USBSerial.Driver.uart;

public interface IUartListener {

	public void onRead(int value);
	
	public void onDisconected();
	
}
