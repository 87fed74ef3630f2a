/*
 * Classic Bluetooth variant of the base service: it supplies a new BluetoothDevices list and keeps
 * the base's socket creation, so connections use BluetoothSocketClient on the given service UUID.
 * The shorter constructors fill in no filter, DEFAULT_RETRY_TIMES and no excluded devices.
 */
package com.belroNex.Util.Devices.Connection;

import android.content.Context;

import com.belroNex.Util.bluetooth.BluetoothDevices;

import java.util.List;
import java.util.UUID;

public class BluetoothConnectionService<P extends ClientProtocol> extends BluetoothBaseConnectionService<P, BluetoothDevices> {


    public BluetoothConnectionService(Context context,String address, String beaconName, UUID serviceId, P protocol) {
        this(context, address, beaconName, serviceId, protocol, null);
    }

    public BluetoothConnectionService(Context context, String address, String beaconName, UUID serviceId, P protocol, List<String> filter) {
        this(context, address, beaconName, serviceId, protocol, filter, BluetoothBaseConnectionService.DEFAULT_RETRY_TIMES);
    }

    public BluetoothConnectionService(Context context, String address, String beaconName, UUID serviceId, P protocol, List<String> filter, int retryTimes) {
        this(context, address, beaconName, serviceId, protocol, filter, null, retryTimes);
    }

    public BluetoothConnectionService(Context context, String address, String beaconName, UUID serviceId, P protocol, List<String> filter, List<String> excludedDevices, int retryTimes) {
        // Each instance gets its own BluetoothDevices, which the base constructor initializes with
        // the context.
        super(context, new BluetoothDevices(), address, beaconName, serviceId, protocol, filter, excludedDevices, retryTimes);
    }
}
