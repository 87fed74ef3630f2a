/*
 * Status provider for the "Yelo" driver. initialize stores the YeloBluetoothConnectionService that
 * getInstance returns for this context and device address as mConnection. connect starts that
 * connection, disconnect stops it, and isConnected inspects it. connect and disconnect do nothing
 * until initialize has run.
 */
package com.belroNex.Util.statusprovider.Yelo;

import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.Devices.Yelo.YeloBluetoothConnectionService;
import com.belroNex.Util.Devices.Yelo.YeloProtocol;
import com.belroNex.Util.statusprovider.ConnectionType;
import com.belroNex.Util.statusprovider.IStatusProviderListener;

public class StatusProvider extends com.belroNex.Util.statusprovider.StatusProvider<YeloProtocol> implements IStatusProviderListener {
    private static final String NAME = "Yelo";
    private static final String DISPLAY_NAME = "STATUS CONTROLLER";
    private static final String TAG = "StatusProvider";

    /**
     * Matching ignores case and returns false for a null driver, so only spellings of "Yelo"
     * select this provider.
     */
    public static boolean isEnabled(String driver) {
        return NAME.equalsIgnoreCase(driver);
    }

    @Override
    protected void initialize(ConnectionType connectionType) {
        YeloBluetoothConnectionService connection = YeloBluetoothConnectionService.getInstance(getConetxt(), getDeviceAddress(), DISPLAY_NAME, null);

        mConnection = connection;
    }

    @Override
    protected void connect() {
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
        // A missing connection, or any state other than CONNECTED, reads as not connected.
        return mConnection != null && mConnection.getConnectionState() == ConnectionState.CONNECTED;
    }

}
