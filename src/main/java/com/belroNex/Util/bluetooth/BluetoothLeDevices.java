/*
 * Replaces classic discovery with a BLE scan through the legacy startLeScan API, which a
 * main-thread timer stops after 30 seconds. Only bonded devices of LE or dual-mode type are
 * listed. Scan results go through the base addDiscoveredDevice, so the same bond, duplicate, name
 * and exclusion rules apply.
 */
package com.belroNex.Util.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.belroNex.Util.IActivityListener;

@SuppressLint("NewApi")
public class BluetoothLeDevices extends BluetoothDevicesBase {

    /**
     * Scan length in milliseconds, 30000 ms being 30 seconds.
     */
    private static final long SCAN_PERIOD = 30000l;
    private Handler mHandler;
    private boolean mScanning;
    private boolean mSupported;
    private BluetoothAdapter.LeScanCallback mCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            addDiscoveredDevice(device);
        }
    };

    @SuppressLint("InlinedApi")
    @Override
    public void initialize(IActivityListener context) {
        mSupported = context.isBLESupported();
        super.initialize(context);
    }

    @Override
    protected void doDiscovery() {
        if (mHandler == null)
            mHandler = new Handler(Looper.getMainLooper());
        // Removing pending callbacks means a new scan's stop timer replaces an earlier one, which
        // could otherwise cut the new scan short.
        mHandler.removeCallbacksAndMessages(null);
        // Stops scanning after a pre-defined scan period.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScanning = false;
                mBluetoothAdapter.stopLeScan(mCallback);
                onDeviceSearching(false);
            }
        }, SCAN_PERIOD);

        mScanning = true;
        mBluetoothAdapter.startLeScan(mCallback);
        onDeviceSearching(true);
    }

    @Override
    protected void cancelDiscovery() {
        // Listeners hear searching=false here only when a scan was marked as running.
        if (mScanning) {
            mBluetoothAdapter.stopLeScan(mCallback);
            onDeviceSearching(false);
        }
    }

    @Override
    protected boolean checkDevice(BluetoothDevice device) {
        // Classic-only and unknown device types are rejected, as is null; this applies only to
        // bonded devices loaded by getPairedDevice.
        return device != null && (device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL || device.getType() == BluetoothDevice.DEVICE_TYPE_LE);
    }

    public boolean supported() {
        return mSupported;
    }
}
