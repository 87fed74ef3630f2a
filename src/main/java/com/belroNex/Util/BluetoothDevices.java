/*
 * Singleton that wraps the device's Bluetooth adapter for one host: it gathers paired and
 * discovered devices into a single list, asks the user to turn Bluetooth on when needed, runs
 * discovery and has the host show a device list. initialize must run first with a host that is
 * also a ContextWrapper, because the broadcast receiver is registered on it and start calls back
 * into it. The receiver turns system broadcasts into calls on the registered
 * IBluetoothDevicesRunnable listeners. start either shows the list at once or waits for the enable
 * request to come back through onActivityResult, and a choice from the list returns through
 * deviceSelected.
 */
package com.belroNex.Util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothDevices implements IActivityRunnerListener, IBluetoothDeviceSelected {
	private static final String TAG = BluetoothDevices.class.getSimpleName();
	/**
	 * Created on the first getInstance call, so every caller shares one adapter, device list and
	 * listener set.
	 */
	private static BluetoothDevices mInstance;

	/**
	 * Holds bonded devices from getPairedDevice and unbonded devices from discovery; contains
	 * checks keep entries unique, and nothing in this class ever clears it.
	 */
	private ArrayList<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();
	/**
	 * Null until initialize and again after onDestroy; initialize only acts while it is null, so a
	 * second host is ignored until onDestroy runs.
	 */
	private IActivityListener mContext;

	private BluetoothAdapter mBluetoothAdapter;

	private static final int REQUEST_ENABLE_BT = 2;

	private List<IBluetoothDevicesRunnable> mListeners = new LinkedList<IBluetoothDevicesRunnable>();
	private Object mListenersLock = new Object();

	/**
	 * Set by the first enableBluetooth call and left set, so later calls skip the enable check and
	 * report true; cleared when the user refuses, and on STATE_OFF or STATE_ON broadcasts.
	 */
	private AtomicBoolean mBluetoothEnabling = new AtomicBoolean(false);

	/**
	 * Kept so that onActivityResult can pass the same name to showList once Bluetooth has been
	 * turned on.
	 */
	private String mName;

	public static BluetoothDevices getInstance() {
		if (mInstance == null) {
			mInstance = new BluetoothDevices();
		}
		return mInstance;
	}

	@SuppressLint("InlinedApi")
	public void initialize(IActivityListener context) {
		if (mContext == null) {
			mContext = context;

			// API 18 and later use BluetoothManager, older versions the default adapter; if no
			// adapter is found, no receiver is registered and no paired devices are loaded.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
			} else {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}

			if (mBluetoothAdapter != null) {
				if (mReceiver != null) {
					IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
					((ContextWrapper) mContext).registerReceiver(mReceiver, filter);
					filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
					((ContextWrapper) mContext).registerReceiver(mReceiver, filter);
					filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					((ContextWrapper) mContext).registerReceiver(mReceiver, filter);
					filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
					((ContextWrapper) mContext).registerReceiver(mReceiver, filter);
					filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
					((ContextWrapper) mContext).registerReceiver(mReceiver, filter);
					// Above API 15 the platform UUID action is used; otherwise a literal action
					// name is registered, and the receiver reports that one with a null UUID.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						filter = new IntentFilter(BluetoothDevice.ACTION_UUID);
						((ContextWrapper) mContext).registerReceiver(mReceiver, filter);
					} else {
						filter = new IntentFilter("android.bleutooth.device.action.UUID");
						((ContextWrapper) mContext).registerReceiver(mReceiver, filter);
					}
				}

				// Seeds the device list with bonded devices before any discovery runs.
				getPairedDevice();
			}
		}
	}

	/**
	 * Returns null when there is no adapter or when the address fails the adapter's format check.
	 */
	public BluetoothDevice getDevice(String address) {
		BluetoothDevice device = null;
		if ((mBluetoothAdapter != null) && (BluetoothAdapter.checkBluetoothAddress(address))) {
			device = mBluetoothAdapter.getRemoteDevice(address);
		}

		return device;
	}

	public void addActionListener(IBluetoothDevicesRunnable listener) {
		synchronized (mListenersLock) {
			// Duplicates, judged by equals, are ignored, so a listener is notified once per event.
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}

	public void removeActionListner(IBluetoothDevicesRunnable listener) {
		synchronized (mListenersLock) {
			mListeners.remove(listener);
		}
	}

	// Returns false if a request to enable BT was just issued, otherwise true
	private boolean enableBluetooth() {
		boolean isEnabled = true;
		// Only the first call after the flag was cleared checks the adapter; for example, with
		// Bluetooth off, the first call starts the request and returns false, and a second call
		// before any reset returns true without asking. mContext must be set here.
		if (!mBluetoothEnabling.getAndSet(true)) {
			if ((mBluetoothAdapter != null) && !mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				mContext.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				mContext.addOnActivityResultListener(this);
				isEnabled = false;
			}
		}

		return isEnabled;
	}

	public void start(String name) {
		mName = name;
		// When no enable request was issued, the list is shown at once; otherwise onActivityResult
		// shows it once the user answers.
		if (enableBluetooth()) {
			showList(name);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				showList(mName);
			} else {
				// User did not enable Bluetooth or an error occurred
				mBluetoothEnabling.set(false);
				Log.d(TAG, "BT not enabled");
			}
			break;
		}
	}

	public void doDiscovery() {
		if (mBluetoothAdapter == null) {
			initialize(mContext);
		}
		if (mBluetoothAdapter == null) {
			return;
		}
		// Stops any running scan first so that startDiscovery begins a fresh one.
		cancelDiscovery();
		mBluetoothAdapter.startDiscovery();
	}

	public void cancelDiscovery() {
		// Assumes an adapter; doDiscovery reaches this only after its null check.
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
	}

	private void getPairedDevice() {
		if (mBluetoothAdapter == null) {
			return;
		}
		// Bonded devices are merged in without duplicates; entries that are no longer bonded stay
		// in the list.
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				if (!mDeviceList.contains(device)) mDeviceList.add(device);
			}
		}
	}

	/**
	 * A single receiver for every action registered in initialize; each branch turns one broadcast
	 * into a listener callback or an internal update.
	 */
	final private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped because getPairedDevice already lists them; since the
				// list is never cleared, a device seen again in any later scan notifies no one.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					if (!mDeviceList.contains(device)) {
						mDeviceList.add(device);
						onDeviceFound(device);
					}
				}
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				// Clearing the flag lets enableBluetooth issue a new enable request, since the
				// adapter is now off.
				if (state == BluetoothAdapter.STATE_OFF) {
					mBluetoothEnabling.set(false);
					enableBluetooth();
				} else if (state == BluetoothAdapter.STATE_ON) {
					// Once on, the flag is cleared and the bonded devices, now readable, are
					// merged into the list.
					mBluetoothEnabling.set(false);
					getPairedDevice();
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// The previous and new states are passed in the order the listener signature
				// expects; -1 stands for a missing extra.
				int state = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
				int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				onDeviceBoundStateChanged(device, state, newState);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				onDeviceSearching(false);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				onDeviceSearching(true);
			} else if (BluetoothDevice.ACTION_UUID.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Parcelable extra[] = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
				// Only the first UUID is reported; a missing, empty or non-ParcelUuid array
				// notifies no one.
				if ((extra != null) && (extra.length > 0) && ParcelUuid.class.isInstance(extra[0])) {
					onDeviceUUID(device, ((ParcelUuid) extra[0]).getUuid());
				}
			} else if ("android.bleutooth.device.action.UUID".equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// This broadcast carries no UUID that is read here, so listeners receive null.
				onDeviceUUID(device, null);
			}
		}
	};

	/**
	 * Every on* notifier follows this pattern: listeners are called while mListenersLock is held,
	 * and null entries are skipped.
	 */
	protected void onDeviceSearching(boolean started) {
		if (mListeners != null) {
			synchronized (mListenersLock) {
				Iterator<IBluetoothDevicesRunnable> snapshot = mListeners.iterator();		
				while (snapshot.hasNext()) {
					IBluetoothDevicesRunnable listener = snapshot.next();
					if (listener != null) listener.deviceSearching(started);
				}
			}
		}
	}

	protected void onDeviceBoundStateChanged(BluetoothDevice device, int oldState, int newState) {
		if (mListeners != null) {
			synchronized (mListenersLock) {
				Iterator<IBluetoothDevicesRunnable> snapshot = mListeners.iterator();		
				while (snapshot.hasNext()) {
					IBluetoothDevicesRunnable listener = snapshot.next();
					if (listener != null) listener.deviceBoundStateChanged(device, oldState, newState);
				}
			}
		}
	}

	protected void onDeviceFound(BluetoothDevice device) {
		if (mListeners != null) {
			synchronized (mListenersLock) {
				Iterator<IBluetoothDevicesRunnable> snapshot = mListeners.iterator();		
				while (snapshot.hasNext()) {
					IBluetoothDevicesRunnable listener = snapshot.next();
					if (listener != null) listener.deviceFound(device);
				}
			}
		}
	}

	public void onDestroy() {
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
		}
		// The receiver is only registered when an adapter exists
		if ((mContext != null) && (mBluetoothAdapter != null)) {
			((ContextWrapper) mContext).unregisterReceiver(mReceiver);
		}
		// Clearing the host lets a later initialize attach a new one; the adapter and the device
		// list are kept.
		mContext = null;
		synchronized (mListenersLock) {
			mListeners.clear();
		}
	}

	/**
	 * Returns the live list, so callers see devices added later by discovery.
	 */
	public ArrayList<BluetoothDevice> getDevices() {
		return mDeviceList;
	}

	private void showList(String name) {
		// Starts discovery unless a scan is already running, then asks the host to show the list,
		// passing this so that the choice returns through deviceSelected.
		if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isDiscovering()) {
			doDiscovery();
		}

		if (mContext != null) {
			mContext.showBluetoothDevicesList(this, name);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void deviceSelected(BluetoothDevice device) {
		// Scanning stops as soon as a device is chosen, before listeners hear of the choice.
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
		}
		onDeviceSelected(device);
	}

	private void onDeviceSelected(BluetoothDevice device) {
		if (mListeners != null) {
			synchronized (mListenersLock) {
				Iterator<IBluetoothDevicesRunnable> snapshot = mListeners.iterator();		
				while (snapshot.hasNext()) {
					IBluetoothDevicesRunnable listener = snapshot.next();
					if (listener != null) listener.deviceSelected(device);
				}
			}
		}
	}

	private void onDeviceUUID(BluetoothDevice device, UUID id) {
		if (mListeners != null) {
			synchronized (mListenersLock) {
				Iterator<IBluetoothDevicesRunnable> snapshot = mListeners.iterator();		
				while (snapshot.hasNext()) {
					IBluetoothDevicesRunnable listener = snapshot.next();
					if (listener != null) listener.deviceUIDAvailable(device, id);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	public boolean pairDevice(BluetoothDevice device) {
		boolean status = false;
		try {
			Log.d(TAG, "Start Pairing...");
			// Calls the device's createBond through reflection and returns its boolean result; any
			// exception is only logged and yields false.
			Method m = device.getClass().getMethod("createBond", (Class[]) null);
			status = (Boolean) m.invoke(device, (Object[]) null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		return status;
	}

	@SuppressLint("NewApi")
	public void unpairDevice(BluetoothDevice device) {
		try {
			Log.d(TAG, "Start unpairing...");
			// Calls removeBond through reflection; its result is discarded and failures are only
			// logged.
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void reload() {
		// Merges the current bonded devices, then restarts discovery.
		getPairedDevice();
		doDiscovery();
	}

	public void openSettings() {
		Intent intentBluetooth = new Intent();
		intentBluetooth.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
		// Opens the system Bluetooth settings through the host, so mContext must be set.
		mContext.startActivity(intentBluetooth);
	}
}
