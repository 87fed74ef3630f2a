package com.belroNex.Util.USBSerial;

import android.hardware.usb.UsbDevice;

/**
 * Implementations decide whether a picked device can be used; the return value reports acceptance.
 */
public interface IUSBSerialDeviceSelected
{
    /**
     * A USB Device has been chosen from the list.
     * @param usbDevice : Device chosen.
     * @return true if accepted, or false if rejected
     */
    public boolean deviceSelected(UsbDevice usbDevice);
}
