/*
 * Each initialize call builds a new BluetoothConnectionService with a fresh GalsarenProtocol for
 * the device address and replaces mConnection with it. connect starts that service and disconnect
 * stops it. isConnected requires the service's state to be CONNECTED.
 */
package com.belroNex.Util.statusprovider.centodyne;

import com.belroNex.Util.Devices.Connection.BluetoothConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.statusprovider.ConnectionType;

import java.util.UUID;

/**
 * Status provider for the "Galsaren" driver. It opens a Bluetooth socket that uses
 * GalsarenProtocol.
 */
public class StatusProvider extends com.belroNex.Util.statusprovider.StatusProvider<GalsarenProtocol> {
    private static final String NAME = "Galsaren";
    private static final String DISPLAY_NAME = "STATUS CONTROLLER";
    private static final String TAG = "StatusProvider";
    /**
     * The standard Bluetooth Serial Port Profile UUID, passed to every BluetoothConnectionService
     * that initialize creates.
     */
    static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * The match ignores case, and a null driver gives false.
     */
    public static boolean isEnabled(String driver) {
        return NAME.equalsIgnoreCase(driver);
    }

    @Override
    protected void initialize(ConnectionType connectionType) {
        BluetoothConnectionService<GalsarenProtocol> connection = new BluetoothConnectionService<>(getConetxt(), getDeviceAddress(), DISPLAY_NAME, SERVICE_UUID, new GalsarenProtocol());
        mConnection = connection;
    }

    @Override
    public void onConnecting() {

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
        return mConnection != null && mConnection.getConnectionState() == ConnectionState.CONNECTED;
    }
}
