/*
 * Drives a Bluetooth client connection by pairing with and connecting to one remote device, using
 * a device list of type B to enable the radio, search, pair and select. connect() either looks up
 * a remembered address or starts a search. The device list then calls back through deviceSelected,
 * deviceBoundStateChanged and onStateChanged, and the connecting paths end in connectDevice, which
 * asks onDeviceConnected (overridden by subclasses) to build the socket. onDisconnected counts
 * retries, which connect() uses to reset the radio and forget the address. A static map shared by
 * all instances records, per service name, whether a connection is up.
 */
package com.belroNex.Util.Devices.Connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.belroNex.Util.IActivityListener;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.bluetooth.IBluetoothDevices;
import com.belroNex.Util.bluetooth.IBluetoothDevicesRunnable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BluetoothBaseConnectionService<P extends ClientProtocol, B extends IBluetoothDevices> extends ConnectionService<P> implements IBluetoothDevicesRunnable {

    private static final String TAG = BluetoothConnectionService.class.getSimpleName();

    /**
     * Used as the retry limit by the shorter constructors, and as the reset threshold in connect()
     * when retryTimes is 0.
     */
    public static final int DEFAULT_RETRY_TIMES = 10;

    protected final B mBluetoothDevices;
    private String mBluetoothAddress, mServiceName;
    private List<String> mFilter;
    private List<String> mExcludedDevices;
    /**
     * Maximum counted disconnects before connect() forgets the address and searches again; 0 means
     * no limit (see connect()).
     */
    private int mRetryTimes;

    protected UUID mServiceId;

    /**
     * Incremented in onDisconnected and cleared whenever connect() resets; each instance keeps its
     * own count.
     */
    private int mRetries = 0;
    /**
     * Set while connectDevice runs, so the selection thread and the bond callback cannot both open
     * a connection at once.
     */
    private AtomicBoolean mConnectingDevice = new AtomicBoolean(false);

    // Connection state per service name, shared by all instances
    protected static Object mConnectedDevicesLock = new Object();
    /**
     * Instances with the same service name share one entry, so the latest connect or disconnect
     * among them decides its value.
     */
    protected static HashMap<String, Boolean> mConnectedDevices = new HashMap<>();

    public BluetoothBaseConnectionService(Context context, B bluetoothDevices, String address, String beaconName, UUID serviceId, P protocol) {
        this(context, bluetoothDevices, address, beaconName, serviceId, protocol, null);
    }

    public BluetoothBaseConnectionService(Context context, B bluetoothDevices, String address, String beaconName, UUID serviceId, P protocol, List<String> filter) {
        this(context, bluetoothDevices, address, beaconName, serviceId, protocol, filter, DEFAULT_RETRY_TIMES);
    }

    public BluetoothBaseConnectionService(Context context, B bluetoothDevices, String address, String beaconName, UUID serviceId, P protocol, List<String> filter, int retryTimes) {
        this(context, bluetoothDevices, address, beaconName, serviceId, protocol, filter, null, retryTimes);
    }

    public BluetoothBaseConnectionService(Context context, B bluetoothDevices, String address, String beaconName, UUID serviceId, P protocol, List<String> filter, List<String> excludedDevices, int retryTimes) {
        super(context, protocol);
        mBluetoothAddress = address;
        mServiceName = beaconName;
        mServiceId = serviceId;
        mFilter = filter;
        mExcludedDevices = excludedDevices;
        mBluetoothDevices = bluetoothDevices;
        // The context is cast to IActivityListener, so it must implement that interface or
        // construction fails with ClassCastException.
        mBluetoothDevices.initialize((IActivityListener) context);
        mRetryTimes = retryTimes;

        // Registers the service as not connected, so hasConnectedDevices sees an entry with no
        // connection until onConnected runs.
        synchronized (mConnectedDevicesLock){
            mConnectedDevices.put(mServiceName, false);
        }
    }

    @Override
    protected FileClientConnection getFileConnection() throws IOException {
        return null;
    }

    private void connectDevice(BluetoothDevice bluetoothDevice) {
        // A call that arrives while another is in progress is dropped, not queued; the finally
        // block reopens the gate even when onDeviceConnected throws.
        if (mConnectingDevice.compareAndSet(false, true)) {
            try {
                onDeviceConnected(bluetoothDevice);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                mConnectingDevice.set(false);
            }
        }
    }

    /**
     * Default socket for classic Bluetooth: a BluetoothSocketClient on mServiceId; subclasses
     * override this to choose other clients.
     */
    protected void onDeviceConnected(BluetoothDevice bluetoothDevice) {
        setConnection(new BluetoothSocketClient(bluetoothDevice, mServiceId, false));
    }

    /**
     * A stop() that forgot the device destroyed the device list; starting again sets it up anew
     * (a list still set up is left as it is).
     */
    @Override
    public void start() {
        mBluetoothDevices.initialize((IActivityListener) getContext());
        super.start();
    }

    @Override
    public void connect() {
        // Registers for device-list callbacks first; if enableBluetooth returns false, connect
        // ends here and nothing more happens until it is called again, for example by
        // onStateChanged when power comes on.
        mBluetoothDevices.addActionListener(this);
        if (!mBluetoothDevices.enableBluetooth()) {
            return;
        }

        // With a limit of 10, the eleventh counted disconnect makes mRetries 11, which is greater
        // than 10: the counter and address are cleared, the radio is turned off and a fresh search
        // for the service name starts instead of a connection.
        if (mRetryTimes != 0 && mRetries > mRetryTimes) {
            mRetries = 0;
            mBluetoothAddress = null;
            mBluetoothDevices.disableBluetooth();
            mBluetoothDevices.start(mServiceName, mFilter, mExcludedDevices);
            return;
        }

        { // Reset Bluetooth after too many retries with no connected devices
            // Applies only to unlimited retries: after 11 disconnects with no service of any
            // instance connected, the radio is turned off and counting restarts, but this call
            // still goes on to connect.
            if (mRetryTimes == 0 && mRetries > DEFAULT_RETRY_TIMES && !hasConnectedDevices()){
                mBluetoothDevices.disableBluetooth();
                mRetries = 0;
            }
        } // Reset Bluetooth after too many retries with no connected devices

        BluetoothDevice device = null;
        // A null or empty address means no device is remembered, which falls through to a search.
        if ((mBluetoothAddress != null) && (mBluetoothAddress.length() != 0)) {
            device = mBluetoothDevices.getDevice(mBluetoothAddress);
        }

        if (device != null) {
            // An unbonded device is paired first; deviceBoundStateChanged then connects once the
            // bond state reaches BOND_BONDED.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                mBluetoothDevices.pairDevice(device);
            } else {
                connectDevice(device);
            }
        } else
            mBluetoothDevices.start(mServiceName, mFilter, mExcludedDevices);
    }

    /**
     * True when any service name in the shared map is marked connected; false for an empty map.
     */
    public static boolean hasConnectedDevices() {
        synchronized (mConnectedDevicesLock) {
            if (mConnectedDevices.size() == 0)
                return false;
            else {
                Iterator<Boolean> iterator = mConnectedDevices.values().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next()) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    @Override
    public void onConnected() {
        super.onConnected();
        synchronized (mConnectedDevicesLock) {
            mConnectedDevices.put(mServiceName, true);
        }
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        synchronized (mConnectedDevicesLock) {
            mConnectedDevices.put(mServiceName, false);
        }
        // Each disconnect, including a radio switched off or a null selection, counts toward the
        // limit checked in connect().
        mRetries++;
    }

    @Override
    public String getID() {
        // The remembered address, or null before a device is chosen, after a forgetting
        // disconnect, or after a retry reset.
        return mBluetoothAddress;
    }

    @Override
    protected void disconnect(boolean forget) {
        // Forgetting clears the address so the next connect() searches again, and destroys the
        // device list, which start() sets up again.
        if (forget) {
            mBluetoothAddress = null;
            if (mBluetoothDevices != null)
                mBluetoothDevices.onDestroy();
        }

        mBluetoothDevices.removeActionListner(this);
    }

    @Override
    public void onStateChanged(boolean powerOn) {
        // Power off is handled like a lost connection, so it also adds a retry.
        if (powerOn) {
            connect();
        } else {
            onDisconnected();
        }
    }

    @Override
    public void deviceBoundStateChanged(BluetoothDevice device, int previousBondState, int bondState) {

        try {
            // Connects only while connecting or disconnected and once the bond is complete; a bond
            // change in any other state is ignored.
            if ((getConnectionState() == ConnectionState.CONNECTING || getConnectionState() == ConnectionState.DISCONNECTED) && (bondState == BluetoothDevice.BOND_BONDED)) {
                connectDevice(device);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void deviceFound(BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void deviceSelected(final BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice != null) {
            // The address is kept so getID reports it and later connect() calls reuse this device
            // without a new search.
            mBluetoothAddress = bluetoothDevice.getAddress();

            // connectDevice runs on a new thread, not on the thread that delivered the selection.
            new Thread(new WeakRunnable<BluetoothBaseConnectionService>(this, bluetoothDevice) {
                @Override
                public void run() {
                    mParent.get().connectDevice(((BluetoothDevice) mData));
                }
            }).start();
        } else {
            // A null selection counts as a failed attempt through onDisconnected.
            onDisconnected();
        }
    }

    @Override
    public void deviceSearching(boolean searching) {

    }

    @Override
    public void deviceUIDAvailable(BluetoothDevice bluetoothDevice, UUID uid) {

    }
}
