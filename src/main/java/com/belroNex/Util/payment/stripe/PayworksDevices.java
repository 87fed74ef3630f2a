/*
 * Finds and prepares a Bluetooth card reader for payments. initialize restores the device from the
 * saved "name@address" preference. connect uses that device if it is bonded; otherwise it opens a
 * selection flow through BluetoothDevices with PayworksDevicePairingView, and deviceSelected feeds
 * the choice back into connectToDevice. Once a bonded device is chosen, Bluetooth is enabled and
 * the result goes to the ObjectRunnable given to connect. The accessory listener methods only log.
 */
package com.belroNex.Util.payment.stripe;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.Devices.IDevicesViewProvider;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.bluetooth.BluetoothDevices;
import com.belroNex.Util.bluetooth.IBluetoothDevicesRunnable;
import com.belroNex.Views.PayworksDevicePairingView;

import io.mpos.accessories.Accessory;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;

import java.util.Arrays;
import java.util.UUID;

class PayworksDevices implements AccessoryConnectListener,
		IBluetoothDevicesRunnable {

	/**
	 * Device name passed to the search, together with the "miura" filter list.
	 */
	private static final String NAME = "MIURA";
	private BluetoothDevice mDevice;
	private final BluetoothDevices mBluetoothDevices = new BluetoothDevices();
	private static final String TAG = PayworksDevices.class.getSimpleName();
	private ObjectRunnable<Boolean> mCallback;
	/**
	 * True while waiting for the adapter to report it is on; onStateChanged clears it so success
	 * is reported once.
	 */
	private boolean mWaitingForState;

	PayworksDevices(belroNexActivity activity) {
		mBluetoothDevices.initialize(activity);
	}

	/**
	 * A value that does not split on "@" into exactly two parts leaves the device unset.
	 */
	public void initialize() {
		String deviceName = belroNexDriverPreference.getInstance()
				.getPaymentDevice();
		if (deviceName == null) {
			return;
		}
		String[] split = deviceName.split("@");
		if (split.length == 2) {
			this.mDevice = mBluetoothDevices.getDevice(split[1]);
		}
	}

	/**
	 * The callback is replaced on each call and receives the final true or false.
	 */
	public void connect(ObjectRunnable<Boolean> callback) {
		this.mCallback = callback;

		if (!isAvailable()) {
			selectDevice();

		} else {
			connectToDevice(mDevice);
		}
	}

	private void selectDevice() {
		mBluetoothDevices.addActionListener(PayworksDevices.this);
		mBluetoothDevices.start(NAME, Arrays.asList("miura"),
				new IDevicesViewProvider() {

					@Override
					public Class getView() {
						return PayworksDevicePairingView.class;
					}
				});
	}

	private boolean isDeviceSelected() {
		return mDevice != null;
	}

	/**
	 * Dereferences mDevice, so isAvailable checks selection first.
	 */
	private boolean isDeviceConnected() {
		return mDevice.getBondState() == BluetoothDevice.BOND_BONDED;
	}

	@Override
	public void onStateChanged(boolean enabled) {
		if (enabled) {
			if (mWaitingForState) {
				mWaitingForState = false;
				onFinish(true);
			}
		}
	}

	@Override
	public void deviceUIDAvailable(BluetoothDevice device, UUID uuid) {
	}

	@Override
	public void deviceBoundStateChanged(BluetoothDevice device, int bondState,
			int previousBondState) {
	}

	@Override
	public void deviceSelected(BluetoothDevice device) {
		connectToDevice(device);
	}

	/**
	 * A bonded device goes on to enable Bluetooth, null reports failure, and an unbonded one
	 * reopens selection.
	 */
	private void connectToDevice(BluetoothDevice device) {
		this.mDevice = device;
		if (mDevice != null
				&& mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
			connectToDeviceInternal();
		} else if (mDevice == null) {
			onFinish(false);
		} else {
			selectDevice();
		}

	}

	@Override
	public void deviceFound(BluetoothDevice bluetoothDevice) {
	}

	@Override
	public void deviceSearching(boolean enabled) {
	}

	private void onFinish(boolean success) {
		if (mCallback != null) {
			mCallback.run(success);
		}
	}

	private void connectToDeviceInternal() {
		if (mBluetoothDevices.enableBluetooth()) {
			onFinish(true);
		} else {
			// wait for the Bluetooth adapter to report it is on
			mBluetoothDevices.addActionListener(PayworksDevices.this);
			mWaitingForState = true;
		}
	}

	@Override
	public void onStatusChanged(AccessoryProcess process, Accessory accessory,
			AccessoryProcessDetails details) {
		Log.i(TAG, "onStatusChanged: " + details.getState().name());
	}

	@Override
	public void onCompleted(AccessoryProcess process, Accessory accessory,
			AccessoryProcessDetails details) {
		Log.i(TAG, "onCompleted");
	}

	/**
	 * Builds the "name@address" form that initialize parses.
	 */
	String getPaymentDeviceName() {
		if (mDevice != null) {
			return PushedConfig.getInstance().getPaymentDevice() + "@"
					+ mDevice.getAddress();
		}
		return PushedConfig.getInstance().getPaymentDevice();
	}

	public boolean isAvailable() {
		return isDeviceSelected() && isDeviceConnected();
	}

	/**
	 * Only closes the pairing view; the chosen device is kept.
	 */
	public void clear(belroNexActivity activity) {
		activity.showPreviousView(PayworksDevicePairingView.class);
	}

	public void destroy() {
		if (mBluetoothDevices != null) {
			mBluetoothDevices.removeActionListner(this);
			mBluetoothDevices.onDestroy();
		}

	}
}
