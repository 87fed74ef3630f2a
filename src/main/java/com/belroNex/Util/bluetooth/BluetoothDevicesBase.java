/*
 * Keeps a list of Bluetooth devices for a picker screen and passes adapter, bond, UUID and
 * discovery broadcasts on to registered IBluetoothDevicesRunnable listeners. initialize must come
 * first. It waits for the host's permission check, then gets the adapter, registers one
 * BroadcastReceiver for every action and loads the bonded devices. start stores the name filter
 * and exclusions and rebuilds the list. It then either asks the user to switch Bluetooth on or
 * starts discovery and shows the list through the IActivityListener host. Subclasses can replace
 * doDiscovery, cancelDiscovery and checkDevice, and onDestroy unregisters the receiver and drops
 * all listeners.
 */
package com.belroNex.Util.bluetooth;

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

import com.belroNex.Util.Devices.IDevicesViewProvider;
import com.belroNex.Util.IActivityListener;
import com.belroNex.Util.IActivityRunnerListener;
import com.belroNex.Util.WeakRunnable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BluetoothDevicesBase implements IActivityRunnerListener, IBluetoothDevices {

    /**
     * Request code for the ACTION_REQUEST_ENABLE activity; onActivityResult ignores results that
     * carry any other code.
     */
    private final static int REQUEST_ENABLE_BT = 2;
    private final static String TAG = BluetoothDevicesBase.class.getSimpleName();

    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds both bonded and discovered devices, with no duplicates because addDevice checks
     * contains first; getDevices hands out this same list object.
     */
    private ArrayList<BluetoothDevice> mDeviceList = new ArrayList<>();
    private List<IBluetoothDevicesRunnable> mListeners = new LinkedList<>();
    /**
     * Guards mListeners; each notify method copies the list under this lock and calls listeners
     * outside it, so a listener may add or remove listeners while it is being called.
     */
    private Object mListenersLock = new Object();
    /**
     * True while an enable request is pending, so start does not launch a second
     * ACTION_REQUEST_ENABLE; it is cleared on STATE_ON, on STATE_OFF and when the activity result
     * arrives.
     */
    private AtomicBoolean mBluetoothEnabling = new AtomicBoolean(false);
    private IActivityListener mContext;
    private List<String> mFilter;
    private List<String> mExcludedDevices;
    private String mName;
    private IDevicesViewProvider mViewProvider;
    /**
     * One receiver serves every registered action; the four cases below are handled here, and
     * everything else, such as discovery found, started and finished, goes to onBroadcastReceived.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // On STATE_OFF the listeners are told, the pending flag is cleared and
                // enableBluetooth asks the adapter to switch back on.
                if (state == BluetoothAdapter.STATE_OFF) {
                    onStateChanged(false);
                    mBluetoothEnabling.set(false);
                    enableBluetooth();
                }else if (state == BluetoothAdapter.STATE_ON) {
                    mBluetoothEnabling.set(false);
                    // Bonded devices are reloaded before listeners hear that the adapter is on, so
                    // they see the refreshed list.
                    getPairedDevice();
                    onStateChanged(true);
                }
            }else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                onDeviceBoundStateChanged(device,previousBondState,bondState);

            }else if ("android.bluetooth.device.action.UUID".equals(action)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Parcelable[] uuidExtra = intent.getParcelableArrayExtra("android.bluetooth.device.extra.UUID");
                // Only the first UUID in the array reaches listeners; a missing or empty array, or
                // one whose first entry is not a ParcelUuid, produces no callback.
                if (uuidExtra != null && uuidExtra.length > 0 && ParcelUuid.class.isInstance(uuidExtra[0])) {
                    ParcelUuid uuid = (ParcelUuid) uuidExtra[0];
                    onDeviceUUID(device,uuid.getUuid());
                }

            }else if ("android.bleutooth.device.action.UUID".equals(action)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // This action carries no UUID here, so listeners get deviceUIDAvailable with a
                // null UUID.
                onDeviceUUID(device,null);

            }else
                onBroadcastReceived(intent);

        }

    };

    @SuppressLint("InlinedApi")
    @Override
    public void initialize(final IActivityListener context) {
        // The real setup waits until the host's permission check runs this runnable, which reaches
        // this object through mParent.
        context.checkBluetoothPermisions(new WeakRunnable<BluetoothDevicesBase>(this) {
            @Override
            public void run() {
                mParent.get().initializeInternal(context);
            }
        });
    }

    private void initializeInternal(final IActivityListener context) {
        // Only the first call takes effect; later calls are ignored until onDestroy sets mContext
        // back to null.
        if (mContext == null) {
            mContext = context;
            mBluetoothAdapter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? ((BluetoothManager)
                    context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter() : BluetoothAdapter.getDefaultAdapter();


            // Without an adapter no receivers are registered and no devices are loaded, but
            // mContext stays set.
            if (mBluetoothAdapter == null)
                return;

            // Register for adapter state, bond state and UUID broadcasts
            if (mReceiver != null) {
                // The IActivityListener is cast to ContextWrapper for every registration, so the
                // object passed to initialize must be one, such as an Activity.
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                ((ContextWrapper) mContext).registerReceiver(mReceiver, filter);
                filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                ((ContextWrapper) mContext).registerReceiver(mReceiver, filter);
                // From API 15 on the platform ACTION_UUID constant is used; older levels register
                // the literal action string that the receiver matches.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    filter = new IntentFilter(BluetoothDevice.ACTION_UUID);
                    ((ContextWrapper) mContext).registerReceiver(mReceiver, filter);
                } else {
                    filter = new IntentFilter("android.bleutooth.device.action.UUID");
                    ((ContextWrapper) mContext).registerReceiver(mReceiver, filter);
                }

                registerDiscovery();
            }

            getPairedDevice();
        }
    }

    protected void registerDiscovery() {
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        ((ContextWrapper) mContext).registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        ((ContextWrapper) mContext).registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has started
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        ((ContextWrapper) mContext).registerReceiver(mReceiver, filter);
    }

    @Override
    public BluetoothDevice getDevice(String address) {
        // Returns null when there is no adapter or the address is malformed; checkBluetoothAddress
        // accepts only the upper-case colon form, such as "00:11:22:AA:BB:CC".
        if (mBluetoothAdapter != null && BluetoothAdapter.checkBluetoothAddress(address))
            return mBluetoothAdapter.getRemoteDevice(address);
        return null;
    }

    public void addActionListener(IBluetoothDevicesRunnable listener) {
        synchronized (mListenersLock) {
            // Adding the same listener twice is ignored, since contains compares with equals.
            if (!mListeners.contains(listener))
                mListeners.add(listener);
        }
    }

    public void removeActionListner(IBluetoothDevicesRunnable listener) {
        synchronized (mListenersLock) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void disableBluetooth() {
        mBluetoothAdapter.disable();
    }

    @Override
    public boolean enableBluetooth() {
        // Returns true only when the adapter is already on; otherwise it requests enabling and
        // returns false, and the outcome arrives later as a STATE_ON broadcast.
        if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            return false;
        }else
            return true;
    }


    /**
     * The filter and exclusions must be stored before getPairedDevice, because addDevice filters
     * against them.
     */
    public void start(String name, List<String> filter, List<String> excludedDevices, IDevicesViewProvider provider) {
        mFilter = filter;
        mExcludedDevices = excludedDevices;
        // Clearing drops devices kept from an earlier start that used different filters.
        mDeviceList.clear();
        getPairedDevice();
        mName = name;
        mViewProvider = provider;
        // With the adapter off, the user is asked to switch it on, and the list is shown later
        // from onActivityResult, and only if a name was stored here.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() && !mBluetoothEnabling.getAndSet(true)) {
            // If a request is already pending, getAndSet returns true and the else branch runs
            // instead; enableBluetooth finds the adapter off and returns false, so no list is
            // shown.
            mContext.addOnActivityResultListener(this);
            mContext.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else if (mBluetoothAdapter != null && enableBluetooth())
            showList(name, provider);
    }

    public void start(String name, List<String> filter, IDevicesViewProvider provider) {
        start(name, filter,null, provider);
    }

    @Override
    public void start(String name, List<String> filter, List<String> excludedDevices) {
        start(name, filter, excludedDevices, null);
    }

    public void start(String name, List<String> filter) {
        start(name, filter, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            // The flag is cleared whatever the result, so a later start can ask again.
            mBluetoothEnabling.set(false);
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {

                // mName stays null if start was never called, and then no list is shown.
                if (mName != null)
                    showList(mName, mViewProvider);

            }else {
                // User did not enable Bluetooth or an error occurred
                Log.d(TAG, "BT not enabled");
                onStateChanged(false);
            }
        }
    }

    protected void doDiscovery() {

        if (mBluetoothAdapter == null) {
            initialize(mContext);
        }

        // If we're already discovering, stop it
        cancelDiscovery();

        // Request discover from BluetoothAdapter
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Cancels only while discovery is running.
     */
    protected void cancelDiscovery() {
        if (mBluetoothAdapter.isDiscovering())
            mBluetoothAdapter.cancelDiscovery();
    }

    protected void onBroadcastReceived(Intent intent) {
        String action = intent.getAction();
        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Devices from ACTION_FOUND go through the same bond, duplicate and filter checks as
            // every other discovered device.
            addDiscoveredDevice(device);
            // When discovery is finished
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            onDeviceSearching(false);
        }else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            onDeviceSearching(true);
        }
    }

    protected void addDiscoveredDevice(BluetoothDevice device) {
        // Bonded devices are skipped because getPairedDevice lists them; onDeviceFound fires only
        // when addDevice really added the device.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED && !mDeviceList.contains(device)) {
            if (addDevice(device))
                onDeviceFound(device);
        }
    }

    /**
     * Each bonded device must pass the checkDevice hook and then addDevice's filters; no listener
     * is notified for devices added here.
     */
    private void getPairedDevice() {
        if (mBluetoothAdapter == null)
            return;
        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                if (checkDevice(device))
                    addDevice(device);

            }
        }
    }

    private boolean addDevice(BluetoothDevice device) {
        // Devices with no name are never listed, since checkFilter needs the name to lowercase it.
        if (device != null && device.getName() != null) {
            if (checkFilter(device)) {
                if (!mDeviceList.contains(device)) {
                    mDeviceList.add(device);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An excluded address wins over the filter, and a null filter accepts every name. Otherwise
     * the lowercased name must contain one entry, and entries are not lowercased. For example,
     * "HC-05 Printer" becomes "hc-05 printer", which matches "printer" but not "Printer".
     */
    private boolean checkFilter(BluetoothDevice device) {
        if (mExcludedDevices != null && mExcludedDevices.contains(device.getAddress()))
            return false;

        if (mFilter == null)
            return true;

        String name = device.getName().toLowerCase();
        for (String filter : mFilter) {
            if (name.contains(filter))
                return true;
        }
        return false;
    }

    /**
     * Listeners are called one by one on the thread that delivered the broadcast.
     */
    protected void onDeviceSearching(boolean searching) {
        if ( mListeners != null) {
            List<IBluetoothDevicesRunnable> listeners;
            synchronized (mListenersLock) {
                listeners = new ArrayList<>(mListeners);
            }
            for (IBluetoothDevicesRunnable listener : listeners) {
                if (listener != null)
                    listener.deviceSearching(searching);
            }

        }
    }

    private void onStateChanged(final boolean on) {
        if ( mListeners != null) {
            final ArrayList<IBluetoothDevicesRunnable> temp;
            synchronized (mListenersLock) {
                temp = new ArrayList<>(mListeners);
            }
            // Unlike the other notifications, state changes are delivered on a new thread, not the
            // thread that received the broadcast.
            Thread t = new Thread(new WeakRunnable<BluetoothDevicesBase>(this, temp) {
                @Override
                public void run() {
                    // mData is the snapshot list handed to the WeakRunnable constructor above.
                    for (final IBluetoothDevicesRunnable listener : (List<IBluetoothDevicesRunnable>) mData) {
                        if (listener != null)
                            listener.onStateChanged(on);
                    }
                }
            });
            t.start();
        }
    }

    protected void onDeviceBoundStateChanged(BluetoothDevice device, int previousBondState, int bondState) {
        if ( mListeners != null) {
            List<IBluetoothDevicesRunnable> listeners;
            synchronized (mListenersLock) {
                listeners = new ArrayList<>(mListeners);
            }
            for (IBluetoothDevicesRunnable listener : listeners) {
                if (listener != null)
                    listener.deviceBoundStateChanged(device,previousBondState,bondState);
            }

        }
    }

    protected void onDeviceFound(BluetoothDevice device) {
        if ( mListeners != null) {
            List<IBluetoothDevicesRunnable> listeners;
            synchronized (mListenersLock) {
                listeners = new ArrayList<>(mListeners);
            }
            for (IBluetoothDevicesRunnable listener : listeners) {
                if (listener != null)
                    listener.deviceFound(device);
            }
        }
    }

    /**
     * One unregisterReceiver call removes every filter registered for mReceiver. Clearing mContext
     * lets initialize run again, and the device list is kept.
     */
    @Override
    public void onDestroy() {
        // Make sure we're not doing discovery anymore
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        if (mContext != null && mBluetoothAdapter != null)
            ((ContextWrapper) mContext).unregisterReceiver(mReceiver);
        mContext = null;
        synchronized (mListenersLock) {
            mListeners.clear();
        }
    }

    @Override
    public ArrayList<BluetoothDevice> getDevices() {
        // The internal list is returned, so later additions show up in the caller's reference.
        return mDeviceList;
    }

    /**
     * Discovery starts unless it is already running. The host is then asked to show the list, with
     * this object passed twice and BluetoothDevice.class as the item type.
     */
    private void showList(String name, IDevicesViewProvider provider) {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isDiscovering())
            doDiscovery();
        if (mContext != null)
            mContext.showDevicesList(this, name, this, BluetoothDevice.class,provider);
    }

    /**
     * Discovery is stopped before listeners hear of the choice, and the method returns false in
     * every case.
     */
    @Override
    public boolean deviceSelected(BluetoothDevice device) {
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.cancelDiscovery();
        onDeviceSelected(device);
        return false;
    }

    private void onDeviceSelected(BluetoothDevice device) {
        if ( mListeners != null) {
            List<IBluetoothDevicesRunnable> listeners;
            synchronized (mListenersLock) {
                listeners = new ArrayList<>(mListeners);
            }
            for (IBluetoothDevicesRunnable listener : listeners) {
                if (listener != null)
                    listener.deviceSelected(device);
            }
        }
    }

    /**
     * uuid is null when the broadcast carried none.
     */
    private void onDeviceUUID(BluetoothDevice device, UUID uuid) {
        if ( mListeners != null) {
            List<IBluetoothDevicesRunnable> listeners;
            synchronized (mListenersLock) {
                listeners = new ArrayList<>(mListeners);
            }
            for (IBluetoothDevicesRunnable listener : listeners) {
                if (listener != null)
                    listener.deviceUIDAvailable(device,uuid);
            }
        }
    }

    // Pairing goes through the hidden createBond method via reflection
    @SuppressLint("NewApi")
    public boolean pairDevice(BluetoothDevice device) {
        try {
            Log.d(TAG, "Start Pairing...");
            // createBond is looked up by reflection on the device's runtime class. It returns true
            // when bonding has begun, and progress arrives as ACTION_BOND_STATE_CHANGED. Any
            // exception is logged and yields false.
            Method m = device.getClass().getMethod("createBond", (Class[]) null);
            return (Boolean) m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    @SuppressLint("NewApi")
    public void unpairDevice(BluetoothDevice device) {
        try {
            Log.d(TAG, "Start unpairing...");
            // The result of removeBond is discarded, and exceptions are only logged.
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void reload() {
        getPairedDevice();
        doDiscovery();
    }

    @Override
    public void openSettings() {
        Intent intent = new Intent();
        // Opens the system Bluetooth settings screen through the host.
        intent.setAction("android.settings.BLUETOOTH_SETTINGS");
        mContext.startActivity(intent);
    }

    /**
     * Hook for getPairedDevice; the base accepts every bonded device.
     */
    protected boolean checkDevice(BluetoothDevice device) {
        return true;
    }
}
