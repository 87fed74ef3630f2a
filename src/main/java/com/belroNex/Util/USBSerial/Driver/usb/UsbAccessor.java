package com.belroNex.Util.USBSerial.Driver.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.belroNex.Util.ObjectRunnable;

/**
 * Single access point to the USB host: the UsbManager, permission requests, and the ID that
 * names a device across plug-ins (its serial number, read once the app may open it).
 */
public enum UsbAccessor {
	INSTANCE;

	private static final String ACTION_USB_PERMISSION = "com.belroNex.Util.USBSerial.USB_PERMISSION";

	private Context mContext;
	private UsbManager mManager;

	public void init(Context context) {
		mContext = context.getApplicationContext();
		mManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
	}

	public UsbManager manager() {
		return mManager;
	}

	/**
	 * Hands {name, unique ID} to the callback, after asking the user for access to the device
	 * when the app does not have it yet. A refused device is reported too, named by its path.
	 */
	public void getDeviceInfo(final UsbDevice device, final ObjectRunnable<String[]> callback) {
		if (mManager.hasPermission(device)) {
			callback.run(getInfo(device));
			return;
		}
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				UsbDevice answered = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (answered == null || !answered.getDeviceName().equals(device.getDeviceName()))
					return;
				mContext.unregisterReceiver(this);
				callback.run(getInfo(device));
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			mContext.registerReceiver(receiver, filter);
		Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
		// The system adds the device and the answer to the intent, so it must stay mutable.
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
		mManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, flags));
	}

	private String[] getInfo(UsbDevice device) {
		String name = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			name = device.getProductName();
		if (name == null)
			name = device.getDeviceName();
		return new String[]{name, getDeviceUniqueId(device)};
	}

	/**
	 * The serial number when the device can be opened and has one, else its path on the bus.
	 */
	public String getDeviceUniqueId(UsbDevice device) {
		String serial = null;
		if (mManager.hasPermission(device)) {
			UsbDeviceConnection connection = mManager.openDevice(device);
			if (connection != null) {
				serial = connection.getSerial();
				connection.close();
			}
		}
		return serial != null && serial.length() > 0 ? serial : device.getDeviceName();
	}

	/**
	 * Null when no attached device has this ID.
	 */
	public UsbDevice getDeviceByUniqueId(String id) {
		if (id == null)
			return null;
		for (UsbDevice device : mManager.getDeviceList().values()) {
			if (id.equals(getDeviceUniqueId(device)))
				return device;
		}
		return null;
	}
}
