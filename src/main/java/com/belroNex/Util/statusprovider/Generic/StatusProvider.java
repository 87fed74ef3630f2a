/*
 * Status provider for the "Generic" driver. isEnabled matches the driver name. initialize stores
 * the GenericBluetoothConnectionService that getInstance returns for this context, device address
 * and display name as mConnection. connect starts that connection, disconnect stops it, and
 * isConnected reads its state.
 */
package com.belroNex.Util.statusprovider.Generic;

import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.Devices.Generic.GenericBluetoothConnectionService;
import com.belroNex.Util.Devices.Generic.GenericProtocol;
import com.belroNex.Util.statusprovider.ConnectionType;

public class StatusProvider extends com.belroNex.Util.statusprovider.StatusProvider<GenericProtocol> {
    private static final String NAME = "Generic";
    private static final String DISPLAY_NAME = "STATUS CONTROLLER";
    private static final String TAG = "StatusProvider";

    /**
     * The match ignores case, so "generic" and "GENERIC" both return true, and a null driver
     * returns false because equalsIgnoreCase(null) is false.
     */
    public static boolean isEnabled(String driver) {
        return NAME.equalsIgnoreCase(driver);
    }

    @Override
    protected void initialize(ConnectionType connectionType) {
        GenericBluetoothConnectionService connection = GenericBluetoothConnectionService.getInstance(getConetxt(), getDeviceAddress(), DISPLAY_NAME, null);
        mConnection = connection;
    }

    @Override
    public void onConnecting() {

    }

    @Override
    protected void connect() {
        // This guard covers calls made before initialize has stored a connection.
        if (mConnection != null) {
            mConnection.start();
        }
    }

    @Override
    protected void disconnect() {
        if (mConnection != null) {
            mConnection.stop();
        }
    }

    @Override
    public boolean isConnected() {
        // Returns true only when a connection exists and its state is exactly CONNECTED; every
        // other state counts as disconnected.
        return mConnection != null && mConnection.getConnectionState() == ConnectionState.CONNECTED;
    }
}
