/*
 * Roof light variant chosen when the pushed provider name is "Generic"; it wraps a
 * GenericBluetoothConnectionService and leaves open and close to the base class. initialize
 * obtains the service for the stored device address. connect, disconnect, isConnected and
 * getConnectionAddress only forward to that service, doing nothing or returning false or null when
 * it is null.
 */
package com.belroNex.Util.rooflight.Generic;

import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.Devices.Generic.GenericBluetoothConnectionService;
import com.belroNex.Util.rooflight.ConnectionType;
import com.belroNex.Util.rooflight.RoofLight;

public class GenericRoofLight extends RoofLight
{
    private static final String NAME = "Generic";
    private static final String DISPLAY_NAME = "STATUS CONTROLLER";

    public static boolean isEnabled(String providerName)
    {
        return NAME.equalsIgnoreCase(providerName);
    }

    @Override
    protected void initialize(ConnectionType connectionType)
    {
        // Runs from onInitialize after the context is stored, so getDeviceAddress can read the
        // saved device ID.
        mConnection = GenericBluetoothConnectionService.getInstance(getConetxt(), getDeviceAddress(), DISPLAY_NAME, null);
    }

    @Override
    protected void connect()
    {
        if (mConnection != null)
        {
            mConnection.start();
        }
    }

    @Override
    protected void disconnect()
    {
        if (mConnection != null)
        {
            mConnection.stop();
        }

    }

    @Override
    public boolean isConnected()
    {
        return mConnection != null && mConnection.getConnectionState() == ConnectionState.CONNECTED;
    }

    @Override
    protected String getConnectionAddress()
    {
        if (mConnection != null)
            return mConnection.getID();
        return null;
    }

    @Override
    public void onConnecting()
    {

    }

}
