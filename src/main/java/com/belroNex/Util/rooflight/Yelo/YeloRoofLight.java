/*
 * Roof light variant chosen when the pushed provider name is "Yelo", typed to YeloProtocol and
 * backed by a YeloBluetoothConnectionService. initialize obtains the service for the stored device
 * address. connect, disconnect, isConnected and getConnectionAddress forward to that service
 * behind null checks. open and close are overridden to send the command on every call.
 */
package com.belroNex.Util.rooflight.Yelo;

import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.Devices.Yelo.YeloBluetoothConnectionService;
import com.belroNex.Util.Devices.Yelo.YeloProtocol;
import com.belroNex.Util.rooflight.ConnectionType;
import com.belroNex.Util.rooflight.RoofLight;

public class YeloRoofLight extends RoofLight<YeloProtocol>
{
    private static final String NAME = "Yelo";
    private static final String DISPLAY_NAME = "STATUS CONTROLLER";
    private boolean mLightOn;

    public static boolean isEnabled(String providerName)
    {
        return NAME.equalsIgnoreCase(providerName);
    }

    @Override
    protected void initialize(ConnectionType connectionType)
    {
        // Called from onInitialize after the context is stored, so getDeviceAddress can read the
        // saved device ID.
        mConnection = YeloBluetoothConnectionService.getInstance(getConetxt(), getDeviceAddress(), DISPLAY_NAME, null);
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

    @Override
    public void open()
    {
        if (mConnection != null)
        {
            mConnection.getProtocol().lightOn();
        }
    }

    @Override
    public void close()
    {
        if (mConnection != null)
        {
            mConnection.getProtocol().lightOff();
        }
    }

}
