/*
 * Receives UsbSerialDevices notices: search start and end, device attach and detach.
 */
package com.belroNex.Util.USBSerial;

import android.hardware.usb.UsbDevice;

public interface IUSBSerialDevicesRunnable {
	
	public void deviceSearching(boolean flag);
	public void deviceAttached(UsbDevice device);
	public void deviceDettached(UsbDevice device);
	
}
