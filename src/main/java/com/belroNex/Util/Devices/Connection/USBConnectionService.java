/*
 * Picks a USB serial device and hands the base class a USBClient for it. The constructor builds
 * the UART settings and registers with the shared device registry. connect() looks up the stored
 * device ID, and when there is no ID, or too many attempts have failed, it shows the device list;
 * deviceSelected then connects on a new thread. Each onDisconnected counts one failure.
 */
package com.belroNex.Util.Devices.Connection;

import android.hardware.usb.UsbDevice;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Util.Devices.IDeviceSelected;
import com.belroNex.Util.USBSerial.Driver.uart.UartConfig;
import com.belroNex.Util.USBSerial.IUSBSerialDevicesRunnable;
import com.belroNex.Util.USBSerial.UsbSerialDevices;
import com.belroNex.Util.WeakRunnable;

import java.io.IOException;

public class USBConnectionService extends ConnectionService implements IUSBSerialDevicesRunnable, IDeviceSelected<UsbDevice>{	
	private static final String TAG = USBConnectionService.class.getSimpleName();
    /**
     * With 3, connect() shows the list once onDisconnected has raised mRetries to 4, meaning
     * mRetries > 3. It then resets the counter and forgets the device.
     */
    private static final int DEFAULT_RETRY_TIMES = 3;//0 means unlimited
    private static final long TIME_TIMER = 1000;
	private final int mRetryTimes;
	private String mDeviceID;
	private String mServiceName;
	private final boolean mRequired;
	UartConfig mConfig;
    private int mRetries = 0;

	public USBConnectionService(belroNexActivity context, String deviceID, String iconName, int baudRate, int dataBits, int stopBits, int parity, boolean flowRtsCts, boolean flowDtrDsr, ClientProtocol protocol) {
        // Defaults: not required, and 3 retries.
        this(context, deviceID, iconName, baudRate, dataBits, stopBits, parity, flowRtsCts, flowDtrDsr, protocol, false, DEFAULT_RETRY_TIMES);
	}
    public USBConnectionService(belroNexActivity context, String deviceID, String iconName, int baudRate, int dataBits, int stopBits, int parity, boolean flowRtsCts, boolean flowDtrDsr, ClientProtocol protocol, boolean required) {
        this(context, deviceID, iconName, baudRate, dataBits, stopBits, parity, flowRtsCts, flowDtrDsr, protocol, required, DEFAULT_RETRY_TIMES);
	}
	public USBConnectionService(belroNexActivity context, String deviceID, String serviceName, int baudRate, int dataBits, int stopBits, int parity, boolean flowRtsCts, boolean flowDtrDsr, ClientProtocol protocol, boolean required, int retryTimes) {
		super(context, protocol);
		this.mDeviceID = deviceID;
		this.mServiceName = serviceName;
		mConfig = new UartConfig(baudRate, dataBits, stopBits, parity, flowRtsCts, flowDtrDsr);	
		this.mRequired = required;
		this.mRetryTimes = retryTimes;

		//setup listener
		UsbSerialDevices.getInstance().initialize(context);
		UsbSerialDevices.getInstance().addActionListener(this);
		UsbSerialDevices.getInstance().refreshDeviceList();
	}

	private void connectDevice(UsbDevice device) {
        try {
            // Replaces the ID with the registry's unique ID for this device, so a later connect()
            // can find the same device without asking.
            mDeviceID = UsbSerialDevices.getInstance().getDeviceUniqueId(device);
            setConnection(new USBClient(getContext(), device, mConfig));
        }catch (Exception e){
            // A failure here is only printed; no disconnect is reported.
            e.printStackTrace();
        }
	}


	@Override
	public void connect() {
		// Start finding usb device..
		UsbSerialDevices.getInstance().addActionListener(this);
        if ((mRetryTimes!=0)&&(mRetries>mRetryTimes)){
            mRetries = 0;
            mDeviceID = null;
            UsbSerialDevices.getInstance().showList(mServiceName, this);//Show devices list
        }else if ((mDeviceID==null)||(mDeviceID.length()==0)){
            UsbSerialDevices.getInstance().showList(mServiceName, this);//Show devices list
        }else {
            UsbDevice d = UsbSerialDevices.getInstance().getDevice(mDeviceID);
            if (d != null) {
                connectDevice(d);
            } else {
                // A remembered device that is not attached counts as one failed attempt.
                onDisconnected();
            }
        }
	}




    @Override
    protected void disconnect(boolean request) {
        UsbSerialDevices.getInstance().removeActionListner(this);
    }

    @Override
    protected FileClientConnection getFileConnection() throws IOException{
        // USB offers no separate file channel, so callers always get null.
        return null;
    }

	/** 
	 * Counts the failed attempt; connect() falls back to the device list after too many
	 */
	@Override
	public void onDisconnected() {
        super.onDisconnected();
        mRetries++;
	}

	@Override
	public void deviceSearching(boolean isFound) {}
	@Override
	public String getID() {
		return mDeviceID;
	}
	
	@Override
	public boolean deviceSelected(final UsbDevice device) {
		if (device != null) {
			// The connection is made off the calling thread. The service and the device are passed
			// in and read back as mParent and mData.
			new Thread(new WeakRunnable<USBConnectionService>(this, device) {
				public void run() {
					mParent.get().connectDevice((UsbDevice) mData);
				}
			}).start();
			return true;
		} else {
			// A cancelled selection counts as a failure. The return value is false only when this
			// service is required.
			onDisconnected();
			return !mRequired;
		} 
	}

    @Override
    public void deviceAttached(UsbDevice device) {

    }

    @Override
    public void deviceDettached(UsbDevice device) {

    }
}
