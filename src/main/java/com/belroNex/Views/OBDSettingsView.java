package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;

/**
 * Settings screen for the OBD adapter behind the distance provider. It connects and disconnects
 * the adapter and can forget the saved one, so the next connection picks a device again. The
 * provider saves the picked adapter once it connects.
 */
public class OBDSettingsView extends belroNexBaseView implements IConnectionServiceListener {

    private Button mBackButton;
    private Button mHomeButton;
    private Button mOBDButton;
    private TextView mOBDStatus;
    private Button mOBDClearButton;

    public OBDSettingsView(Context context, belroNexActivity service) {
        super(context, service);
    }

    @Override
    public void onInitialize() {
        setContentView(R.layout.obd_settings);

        mBackButton = (Button) findView(R.id.obd_settings_back_button);
        mBackButton.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                onBackPressed();
            }
        });

        mHomeButton = (Button) findView(R.id.obd_settings_home_button);
        mHomeButton.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                Service().showPreviousView(HomeView.class, OBDSettingsView.class);
            }
        });

        mOBDButton = (Button) findView(R.id.obd_settings_connect);
        mOBDButton.setOnClickListener(new WeakOnClickListener<OBDSettingsView>(this) {

            public void onClick(View v) {
                View().toggleConnection();
            }
        });

        mOBDStatus = (TextView) findView(R.id.obd_settings_status);

        mOBDClearButton = (Button) findView(R.id.obd_settings_clear);
        // As on the other device screens, forgetting the device is offered only when pushed config
        // enables device disconnection.
        mOBDClearButton.setVisibility(PushedConfig.getInstance().getDevicesDisconnectEnabled() ? View.VISIBLE : View.GONE);
        mOBDClearButton.setOnClickListener(new WeakOnClickListener<OBDSettingsView>(this) {

            public void onClick(View v) {
                View().clearDevice();
            }
        });

        if (getConnection() != null) {
            getConnection().addConnectionListener(this);
        }
    }

    /**
     * The connection of the distance provider, or null when the provider does not read an OBD
     * adapter.
     */
    private ConnectionService getConnection() {
        if (Service() == null || !Service().isOBDDistanceProvider() || Service().getDistanceProvider() == null)
            return null;
        return Service().getDistanceProvider().getConnectionService();
    }

    /**
     * Stops a CONNECTED adapter and starts it in any other state.
     */
    private void toggleConnection() {
        ConnectionService connection = getConnection();
        if (connection == null)
            return;
        if (connection.getConnectionState() == ConnectionState.CONNECTED)
            connection.stop();
        else
            connection.start();

        setOBDUI();
    }

    /**
     * Forgets the saved adapter and has the provider build a new connection with no address, which
     * scans and lets the driver pick the adapter again.
     */
    private void clearDevice() {
        if (getConnection() != null)
            getConnection().removeConnectionListener(this);

        belroNexDriverPreference.getInstance().setOBDAddress(null);
        Service().getDistanceProvider().clearConncetionService();

        if (getConnection() != null)
            getConnection().addConnectionListener(this);

        setOBDUI();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void show(boolean hideHome) {
        mHomeButton.setVisibility(hideHome ? View.GONE : View.VISIBLE);

        setOBDUI();
    }

    private int getOBDStatus() {
        ConnectionService connection = getConnection();
        if (connection == null || connection.getConnectionState() == ConnectionState.DISCONNECTED)
            return R.string.obd_settings_state_disconnected;
        if (connection.getConnectionState() == ConnectionState.CONNECTED)
            return R.string.obd_settings_state_connected;
        return R.string.obd_settings_state_connecting;
    }

    private int getOBDButtonStatus() {
        ConnectionService connection = getConnection();
        if (connection != null && connection.getConnectionState() == ConnectionState.CONNECTED)
            return R.string.obd_settings_disconnect;
        return R.string.obd_settings_connect;
    }

    /**
     * Connection callbacks can come from any thread, so the refresh is posted to the UI thread.
     */
    private void updateUI() {
        if (Service() != null)
            Service().runOnUiThread(new WeakRunnable<OBDSettingsView>(this) {

                @Override
                public void run() {
                    mParent.get().setOBDUI();
                }
            });
    }

    private void setOBDUI() {
        mOBDStatus.setText(getOBDStatus());
        mOBDButton.setText(getOBDButtonStatus());

        ConnectionService connection = getConnection();
        // As for the rooflight: only a DISCONNECTED adapter can be started, unless pushed config
        // enables disconnection, which allows every state except CONNECTING.
        boolean enabled = connection != null && connection.getConnectionState() == ConnectionState.DISCONNECTED;
        enabled = PushedConfig.getInstance().getDevicesDisconnectEnabled() ? (connection != null && connection.getConnectionState() != ConnectionState.CONNECTING) : enabled;

        mOBDButton.setEnabled(enabled);
    }

    @Override
    public void onDestroy() {
        // Unregister before the base teardown so the connection stops calling into a destroyed
        // view.
        if (getConnection() != null)
            getConnection().removeConnectionListener(this);
        super.onDestroy();
    }

    @Override
    public void onConnecting() {
        updateUI();
    }

    @Override
    public void onConnected() {
        updateUI();
    }

    @Override
    public void onDisconnected() {
        updateUI();
    }
}
