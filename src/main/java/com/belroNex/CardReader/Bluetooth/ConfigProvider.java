/*
 * Lets the user pick a Bluetooth card reader and passes its address back as a config map.
 * getCardReaderConfig stores the callback, registers this object as a device listener and opens
 * the device list view. A chosen device that is already bonded, or a null choice, is delivered at
 * once. An unbonded device is paired first and delivered once its bond state reaches BOND_BONDED.
 * Each stored callback runs at most once, because provideDevice clears it.
 */
package com.belroNex.CardReader.Bluetooth;

import android.bluetooth.BluetoothDevice;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Util.Devices.IDevicesViewProvider;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.bluetooth.BluetoothDevices;
import com.belroNex.Util.bluetooth.IBluetoothDevicesRunnable;
import com.belroNex.Views.BluetoothDevicesView;

import java.util.Map;
import java.util.UUID;

public class ConfigProvider implements IBluetoothDevicesRunnable
{
    private final BluetoothDevices mBluetoothDevices;
    private ObjectRunnable<Map<String, String>> mCallback;

    public ConfigProvider(belroNexActivity activity) {
        mBluetoothDevices = new BluetoothDevices();
        mBluetoothDevices.initialize(activity);
    }

    public void getCardReaderConfig(String cardReaderName,
            ObjectRunnable<Map<String, String>> callback) {
        // Only one pending request is kept: a second call replaces the earlier callback, which
        // then never runs.
        mCallback = callback;
        mBluetoothDevices.addActionListener(this);

        mBluetoothDevices.start(cardReaderName, null, new IDevicesViewProvider()
        {
            @Override
            public Class getView() {
                return BluetoothDevicesView.class;
            }
        });
    }

    @Override
    public void deviceBoundStateChanged(BluetoothDevice device, int oldState, int newState)
    {
        if (newState == BluetoothDevice.BOND_BONDED)
        {
            provideDevice(device);
        }
    }

    @Override
    public void deviceFound(BluetoothDevice device) 
    {
    }

    @Override
    public void deviceSearching(boolean isSearching) 
    {
    }

    @Override
    public void onStateChanged(boolean state) 
    {
    }

    @Override
    public void deviceSelected(BluetoothDevice device) 
    {
        // A null device means nothing was chosen, and it is passed on so the caller receives a
        // null config.
        if (device == null || device.getBondState() == BluetoothDevice.BOND_BONDED)
        {
            provideDevice(device);
        }
        else
        {
            mBluetoothDevices.pairDevice(device);
        }
    }

    private void provideDevice(BluetoothDevice device)
    {
        if (mCallback != null)
        {
            if (device != null) {
                Config config = new Config(null);
                config.setAddress(device.getAddress());
                mCallback.run(config.getMap());
            }
            else
            {
                mCallback.run(null);
            }
        }
        // Cleared after delivery, so a later bond change or selection does not call the same
        // callback again.
        mCallback = null;
    }


    @Override
    public void deviceUIDAvailable(BluetoothDevice device, UUID uid) {
        
    }

}
