/*
 * Connection service for Bluetooth Low Energy only: devices come from BluetoothLeDevices, and each
 * connection is a BluetoothLeSocketClient built from the base's service UUID and the write, read
 * and descriptor UUIDs kept here. Each constructor chains to the longest one, filling in no
 * exclusion lists and DEFAULT_RETRY_TIMES, and supported() defers to the device list.
 */
package com.belroNex.Util.Devices.Connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.belroNex.Util.bluetooth.BluetoothLeDevices;

import java.util.List;
import java.util.UUID;

public class BluetoothLeConnectionService<P extends ClientProtocol> extends BluetoothBaseConnectionService<P, BluetoothLeDevices> {

    private final UUID mWriteId,
            mReadId,
            mReadDescriptorId;

    public BluetoothLeConnectionService(Context context, String address, String filter, UUID serviceId,
                                        UUID writeId,
                                        UUID readId,
                                        UUID readDescriptorId,
                                        P protocol) {
        this(context, address, filter, serviceId, writeId,
                readId, readDescriptorId, protocol, null);
    }

    public BluetoothLeConnectionService(Context context, String address, String filter, UUID serviceId,
                                        UUID writeId,
                                        UUID readId,
                                        UUID readDescriptorId,
                                        P protocol,
                                        List<String> exclude) {
        this(context, address, filter, serviceId,
                writeId, readId, readDescriptorId, protocol, exclude, DEFAULT_RETRY_TIMES);
    }


    public BluetoothLeConnectionService(Context context, String address, String filter, UUID serviceId, UUID writeId,
                                        UUID readId, UUID readDescriptorId,
                                        final P protocol,
                                        List<String> exclude,
                                        int retryTimes) {
        this(context, address, filter, serviceId, writeId, readId, readDescriptorId, protocol, exclude, null, retryTimes);
    }


    public BluetoothLeConnectionService(Context context, String address, String filter, UUID serviceId, UUID writeId,
                                        UUID readId, UUID readDescriptorId,
                                        final P protocol,
                                        List<String> exclude,
                                        List<String> excludeDevices,
                                        int retryTimes) {
        // As in the discovery variant, the String filter is passed as the service name and exclude
        // as the filter list.
        super(context, new BluetoothLeDevices(), address, filter, serviceId, protocol, exclude, excludeDevices, retryTimes);

        mWriteId = writeId;
        mReadId = readId;
        mReadDescriptorId = readDescriptorId;
    }

    @Override
    protected void onDeviceConnected(BluetoothDevice bluetoothDevice) {
        // Below API 18 no connection is created, so connectDevice does nothing visible on such a
        // release.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setConnection(new BluetoothLeSocketClient(bluetoothDevice, getContext(), mServiceId,
                    mWriteId,
                    mReadId,
                    mReadDescriptorId));
        }
    }

    @Override
    public boolean supported() {
        // Takes its answer from BluetoothLeDevices instead of inheriting it.
        return mBluetoothDevices.supported();
    }
}
