/*
 * Runs the standard base-class discovery and also records, at initialize, whether the host reports
 * BLE support, which supported() returns.
 */
package com.belroNex.Util.bluetooth;

import android.annotation.SuppressLint;

import com.belroNex.Util.IActivityListener;

public class BluetoothDiscoveryDevices extends BluetoothDevicesBase {

    private boolean mSupported;

    @SuppressLint("InlinedApi")
    @Override
    public void initialize(IActivityListener context) {
        mSupported = context.isBLESupported();
        super.initialize(context);
    }

    public boolean supported() {
        return mSupported;
    }
}
