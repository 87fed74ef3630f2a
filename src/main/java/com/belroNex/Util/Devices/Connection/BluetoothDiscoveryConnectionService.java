/*
 * Connection service that finds devices through BluetoothDiscoveryDevices and picks the transport
 * for each device. Bluetooth Low Energy and dual-mode devices get a GATT client, and all others
 * get the classic socket from the base class. The classic service UUID goes to the base, while a
 * separate set of GATT UUIDs is kept here for the LE client. Each constructor chains to the
 * longest one, filling in no exclusion lists and DEFAULT_RETRY_TIMES.
 */
package com.belroNex.Util.Devices.Connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.belroNex.Util.bluetooth.BluetoothDiscoveryDevices;

import java.util.List;
import java.util.UUID;

public class BluetoothDiscoveryConnectionService<P extends ClientProtocol> extends BluetoothBaseConnectionService<P, BluetoothDiscoveryDevices> {

    /**
     * GATT UUIDs handed to BluetoothLeSocketClient: the service, the write characteristic, the
     * read characteristic and the read characteristic's notification descriptor.
     */
    private final UUID mGattServiceId,
            mWriteId,
            mReadId,
            mReadDescriptorId;

    public BluetoothDiscoveryConnectionService(Context context, String address, String filter, UUID serviceId,
                                               UUID gattCharacteristic,
                                               UUID writeId,
                                               UUID readId,
                                               UUID readDescriptorId,
                                               P protocol) {
        this(context, address, filter, serviceId, gattCharacteristic, writeId, readId, readDescriptorId, protocol, null);
    }

    public BluetoothDiscoveryConnectionService(Context context, String address, String filter, UUID serviceId,
                                               UUID gattCharacteristic,
                                               UUID writeId,
                                               UUID readId,
                                               UUID readDescriptorId,
                                               P protocol,
                                               List<String> exclude) {
        this(context, address, filter, serviceId,
                gattCharacteristic, writeId, readId, readDescriptorId, protocol, exclude, DEFAULT_RETRY_TIMES);
    }


    public BluetoothDiscoveryConnectionService(Context context, String address, String filter, UUID serviceId,
                                               UUID gattCharacteristic,
                                               UUID writeId,
                                               UUID readId,
                                               UUID readDescriptorId,
                                               P protocol,
                                               List<String> exclude,
                                               int retryTimes) {
        this(context, address, filter, serviceId,
                gattCharacteristic, writeId, readId, readDescriptorId, protocol, exclude, null, retryTimes);
    }


    public BluetoothDiscoveryConnectionService(Context context, String address, String filter, UUID serviceId,
                                               UUID gattCharacteristic,
                                               UUID writeId,
                                               UUID readId,
                                               UUID readDescriptorId,
                                               P protocol,
                                               List<String> exclude,
                                               List<String> excludeDevices,
                                               int retryTimes) {
        // The String filter becomes the base's service name and exclude becomes its filter list,
        // following the parameter order of the base constructor.
        super(context, new BluetoothDiscoveryDevices(), address, filter, serviceId, protocol, exclude, excludeDevices, retryTimes);

        // The gattCharacteristic argument is the GATT service UUID the LE client searches for,
        // separate from serviceId, which the classic socket uses.
        mGattServiceId = gattCharacteristic;
        mWriteId = writeId;
        mReadId = readId;
        mReadDescriptorId = readDescriptorId;

    }

    @Override
    protected void onDeviceConnected(BluetoothDevice bluetoothDevice) {
        // getType is called only on API 18 or later because of short-circuit evaluation; on older
        // releases every device takes the classic path.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL || bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE)) {
            setConnection(new BluetoothLeSocketClient(bluetoothDevice, getContext(), mGattServiceId,
                            mWriteId,
                            mReadId,
                            mReadDescriptorId));
        } else {
            super.onDeviceConnected(bluetoothDevice);
        }
    }
}
