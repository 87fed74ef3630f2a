/*
 * Client connection over a USB serial link through the FTDI UART driver. connect() opens the
 * driver, applies the UART settings, wraps its streams and reports success; any exception reports
 * a disconnect instead. disconnect() closes and drops the driver, so each instance supports a
 * single connection and a new USBClient is needed to reconnect.
 */
package com.belroNex.Util.Devices.Connection;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.belroNex.Util.USBSerial.Driver.framework.EventRunnable;
import com.belroNex.Util.USBSerial.Driver.uart.UartConfig;
import com.belroNex.Util.USBSerial.Driver.uart.UartFtdi;
import com.belroNex.Util.USBSerial.SerialCommunicator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class USBClient extends ClientConnection {
    private static final String TAG = USBClient.class.getSimpleName();
    private UsbDevice mDevice;
    private SerialCommunicator mSerial;
    UartConfig mConfig;
    DataInputStream mInput;
    DataOutputStream mOutput;

    public USBClient(Context context, UsbDevice device, UartConfig config) {
        super();
        mDevice = device;
        mSerial = new UartFtdi(context);
        mConfig = config;
    }

    /**
     * Passes the notification request through to the driver; does nothing once disconnect() has
     * dropped it.
     */
    public void setEventNotification(byte events, EventRunnable callback){
        if (mSerial != null)
            mSerial.setEventNotification(events, callback);
    }

    @Override
    public void connect() {
        try {
            Log.d(TAG, "Starting USB connection..");
            // Clears any earlier event notification before opening the port.
            mSerial.setEventNotification((byte)0, null);
            mSerial.connect();
            // The configuration is applied after the port is opened.
            mSerial.setUartConfig(mConfig);
            mInput = new DataInputStream(mSerial.getInputStream());
            mOutput = new DataOutputStream(mSerial.getOutputStream());
            onConnected();
        }catch (Exception e){
            Log.e(TAG, "There was an error while establishing USB connection. Falling back..", e);
            onDisconnected();
        }
    }

    @Override
    public void disconnect(){
        if (mInput!=null){
            // Close errors are ignored so that every resource is still released.
            try{mInput.close();}catch(Exception e){}
            mInput = null;
        }
        if (mOutput!=null){
            try{mOutput.close();}catch(Exception e){}
            mOutput = null;
        }
        if (mSerial!=null){
            try{mSerial.close();}catch(Exception e){}
            mSerial = null;
        }
    }

    @Override
    public boolean requiresKeepAlive() {
        // Unlike the socket connection, a serial link does not ask for keep-alive.
        return false;
    }

    @Override
    public int read(byte[] data, int start, int length) throws IOException {
        if (mInput == null)
            throw new IOException();

        // End of stream (-1) becomes an IOException, so callers get a byte count or an exception.
        int result = mInput.read(data, start, length);

        if(result < 0)
            throw new IOException();

        return result;
    }

    @Override
    public int write(byte[] data, int start, int length) throws IOException {
        if (mOutput == null)
            throw new IOException();

        mOutput.write(data, start, length);
        return length;
    }
}
