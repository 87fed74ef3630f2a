/*
 * Carries a byte stream over a Bluetooth Low Energy GATT link: writes go to one characteristic in
 * 20-byte pieces, and values notified on another characteristic are fed into a pipe that read()
 * drains. connect() opens the GATT client, and the callback then discovers services.
 * getCharacteristic finds the service and both characteristics, enables notifications and creates
 * the pipe before reporting onConnected. mWriteDone hands each write acknowledgment from the
 * callback thread to the writer, and disconnect() closes the client and pipe and wakes any waiting
 * writer.
 */
package com.belroNex.Util.Devices.Connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLeSocketClient extends ClientConnection {

    private static final String TAG = "BluetoothLeSocketClient";

    private BluetoothDevice mDevice;
    private BluetoothGatt mBluetoothGatt;
    private final UUID mServiceId, mWriteId,
            mReadId,
            mReadDescriptor;
    private BluetoothGattCharacteristic mGattCharacteristic;
    /**
     * Starts with no permits; it is released by each write callback and by any disconnect, and
     * acquired once per written segment.
     */
    private final Semaphore mWriteDone = new Semaphore(0);

    /**
     * The pipe is created only when setup succeeds; until then incoming data is dropped and read()
     * throws.
     */
    private PipedInputStream mReadInputStream;
    private PipedOutputStream mReadOutputStream;

    private final Context mContext;

    public BluetoothLeSocketClient(BluetoothDevice device, Context context, UUID serviceId,
                                   UUID writeId,
                                   UUID readId,
                                   UUID readDescriptor) {
        mServiceId = serviceId;
        mWriteId = writeId;
        mReadId = readId;
        mReadDescriptor = readDescriptor;

        mDevice = device;
        mContext = context;
    }


    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Reaching the connected state only triggers service discovery; the link is reported
            // usable later, from getCharacteristic.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Attempts to discover services after successful connection.
                Log.i(TAG, "Attempting to start service discovery:" +
                        mBluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Wakes a writer waiting for a write callback that will not arrive.
                mWriteDone.release();
                onDisconnected();
            }

            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Looks up services on the stored mBluetoothGatt rather than the gatt argument.
            getCharacteristic(mBluetoothGatt.getServices());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read results are used only on success; notified values arrive through
            // onCharacteristicChanged without a status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dataReceived(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Released whatever the status, so write() moves on to the next segment even after a
            // failed write.
            mWriteDone.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            dataReceived(characteristic.getValue());
        }
    };

    private void dataReceived(byte[] data) {
        // PipedOutputStream.write blocks the callback thread while the pipe buffer is full, until
        // read() takes data out.
        if (mReadOutputStream != null) {
            try {
                mReadOutputStream.write(data);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }


    private void getCharacteristic(List<BluetoothGattService> gattServices) {
        // Loops through available GATT Services.
        BluetoothGattService gattService = null;
        // UUIDs are compared as strings, and the first service matching mServiceId is used.
        for (BluetoothGattService service : gattServices) {
            String uuid = service.getUuid().toString();
            if (uuid.equals(mServiceId.toString())) {
                gattService = service;
                break;
            }
        }

        if (gattService == null) {
            onDisconnected();
            return;
        }

        mGattCharacteristic = gattService.getCharacteristic(mWriteId);
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(mReadId);

        // Notifications are enabled only when the read characteristic carries the configured
        // descriptor; otherwise the link is reported disconnected.
        if (gattCharacteristic != null && gattCharacteristic.getDescriptor(mReadDescriptor) != null) {
            setCharacteristicNotification(gattCharacteristic, true);
        } else {
            onDisconnected();
            return;
        }

        // The write characteristic is checked after notifications are already enabled, so a
        // missing write characteristic still ends in onDisconnected.
        if (mGattCharacteristic == null) {
            onDisconnected();
            return;
        }

        try {
            mReadOutputStream = new PipedOutputStream();
            // If the pipe cannot be created, the error is printed and onConnected is still called.
            mReadInputStream = new PipedInputStream(mReadOutputStream);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        onConnected();
    }

    private void setCharacteristicNotification(BluetoothGattCharacteristic gattCharacteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothGatt not initialized");
            return;
        }

        // Enables notifications locally, then writes ENABLE_NOTIFICATION_VALUE to the descriptor
        // so the peripheral starts sending them.
        mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, enabled);

        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(mReadDescriptor);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }


    @Override
    public boolean requiresKeepAlive() {
        return false;
    }

    @Override
    public void connect() {
        Log.d(TAG, "Starting Bluetooth connection.." + mDevice.getAddress());

        try {
            if (mBluetoothGatt != null) {
                // Reuses an existing client: after a successful reconnect the link is reported
                // connected at once, with no new service discovery; otherwise the old client is
                // closed before a new one is made.
                if (mBluetoothGatt.connect()) {
                    onConnected();
                    return;
                } else {
                    mBluetoothGatt.close();
                }
            }
            // autoConnect is false, so this is a direct connection attempt; results arrive through
            // mGattCallback.
            mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
        } catch (Exception ex) {
            onDisconnected();
        }
    }

    @Override
    public void disconnect() {
        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.close();
            } catch (Exception ex) {
            }
            mBluetoothGatt = null;
        }
        // Released even when no writer is waiting; write() drains leftover permits before each
        // segment.
        mWriteDone.release();

        if (mReadOutputStream != null) {
            try {
                mReadOutputStream.close();
            } catch (Exception ex) {
            }
            mReadOutputStream = null;
        }

        if (mReadInputStream != null) {
            try {
                mReadInputStream.close();
            } catch (Exception ex) {
            }
            mReadInputStream = null;
        }
    }

    @Override
    public int read(byte[] btRes, int offset, int length) throws IOException {
        int read = -1;
        if (mReadInputStream != null) {
            read = mReadInputStream.read(btRes, offset, length);
        } else
            throw new IOException();

        // A negative count, which the pipe returns at end of stream once its writer is closed,
        // becomes an IOException instead of being returned.
        if (read < 0)
            throw new IOException();
        else
            return read;
    }

    @Override
    public int write(byte[] buffer, int offset, int length) throws IOException {
        int written = 0;
        if (mGattCharacteristic != null) {
            // Fixed segment size: a 45-byte buffer from offset 0 goes out as 20, 20 and 5 bytes in
            // three writes, and the method returns 45.
            final int segmentLength = 20;

            final int limit = offset + length;
            while(offset < limit){
                int end = Math.min(limit, offset + segmentLength);
                byte[] values = Arrays.copyOfRange(buffer, offset, end);
                mGattCharacteristic.setValue(values);

                BluetoothGatt gatt = mBluetoothGatt;
                // Clears any permit left by an earlier callback or disconnect, so the acquire
                // below waits for this segment's own callback.
                mWriteDone.drainPermits();
                // The field is read once into gatt, so the null check and the write call act on
                // the same object.
                if (gatt == null || !gatt.writeCharacteristic(mGattCharacteristic)) {
                    throw new IOException("Write errors");
                }

                written += values.length;
                offset = end;

                try {
                    // Waits for the write callback, then pauses 5 ms between segments; an
                    // interrupt is printed and the loop continues.
                    mWriteDone.acquire();
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Returns 0 without writing when the write characteristic was never found.
        return written;
    }
}
