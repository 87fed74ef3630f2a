/*
 * Shows and controls the connection to a rooflight device held by the activity. onInitialize wires
 * the back, home, connect and clear buttons and registers the view as both light listener and
 * connection listener on the current rooflight; onDestroy removes those registrations. Connection
 * callbacks post a refresh to the UI thread, where setRooflightUI recomputes the status text, the
 * button label and whether the button is enabled, from the rooflight's connection state and the
 * pushed devices-disconnect setting. show uses the buttons found in onInitialize, so it must run
 * after it.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.rooflight.IRooflightListener;
import com.belroNex.Widgets.WeakOnClickListener;

public class RooflightSettingsView extends belroNexBaseView implements
        IRooflightListener, IConnectionServiceListener {
    
    private Button mBackButton;
    private Button mHomeButton;
    private Button mRooflightButton;
    private TextView mRooflightStatus;
    private Button mRooflightClearButton;
    
    public RooflightSettingsView(Context context, belroNexActivity service) {
        super(context, service);
    }

    @Override
    public void onInitialize() {
        setContentView(R.layout.rooflight_settings);

        mBackButton = (Button) findView(R.id.rooflight_settings_back_button);
        mBackButton.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                onBackPressed();
            }
        });

        mHomeButton = (Button) findView(R.id.rooflight_settings_home_button);
        mHomeButton.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                Service().showPreviousView(HomeView.class,
                        RooflightSettingsView.class);
            }
        });

        mRooflightButton = (Button) findView(R.id.rooflight_settings_connect);
        mRooflightButton.setOnClickListener(new WeakOnClickListener<RooflightSettingsView>(this) {

            public void onClick(View v) {
                View().toggleConnection();
            }
        });

        mRooflightStatus = (TextView) findViewById(R.id.rooflight_settings_status);
        
        mRooflightClearButton = (Button) findView(R.id.rooflight_settings_clear);
        // The clear button is shown only when the pushed config allows disconnecting devices.
        mRooflightClearButton.setVisibility(PushedConfig.getInstance().getDevicesDisconnectEnabled() ? View.VISIBLE : View.GONE);
        mRooflightClearButton.setOnClickListener(new WeakOnClickListener<RooflightSettingsView>(this) {

            public void onClick(View v) {
                // After clearing, the view registers itself on whatever rooflight the service now
                // returns, so that events from it reach this screen.
                Service().clearRooflight();
                if(Service() != null){
                    Service().getRooflight().addListener(mView.get());
                    Service().getRooflight().addConnectionListener(mView.get());
                }
            }
        });

        // Listeners are attached only if a rooflight already exists; onDestroy removes them from
        // whichever rooflight is current at that time.
        if (Service().getRooflight() != null) {
            Service().getRooflight().addListener(this);
            Service().getRooflight().addConnectionListener(this);
        }
    }

    /**
     * Three cases: with no rooflight, one is requested from the service; a connected rooflight is
     * stopped; in any other state it is started. The UI is refreshed right away rather than
     * waiting for a connection callback.
     */
    private void toggleConnection() {
        if (Service().getRooflight() == null)
            Service().ensureRooflight();
        else if (Service().getRooflight().getConnectionState() == ConnectionState.CONNECTED)
            Service().getRooflight().stop();
        else
            Service().getRooflight().start();

        setRooflightUI();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void show(boolean hideHome) {
        mHomeButton.setVisibility(hideHome ? View.GONE : View.VISIBLE);

        setRooflightUI();
    }

    /**
     * An existing rooflight in any state other than CONNECTED, DISCONNECTED included, is shown as
     * connecting; only a missing rooflight reads as disconnected.
     */
    private int getRooflightStatus() {
        if (Service().getRooflight() != null) {
            if (Service().getRooflight().getConnectionState() == ConnectionState.CONNECTED)
                return R.string.rooflight_settings_state_connected;
            else
                return R.string.rooflight_settings_state_connecting;
        } else
            return R.string.rooflight_settings_state_disconnected;
    }

    private int getRooflightButtonStatus() {
        if (Service().getRooflight() != null
                && Service().getRooflight().getConnectionState() == ConnectionState.CONNECTED)
            return R.string.rooflight_settings_disconnect;
        else
            return R.string.rooflight_settings_connect;
    }

    /**
     * The refresh is posted to the UI thread through the activity, so widget updates run there
     * whatever thread delivers the callback; the runnable holds the view weakly.
     */
    private void updateUI() {
        if(Service() != null)
            Service().runOnUiThread(new WeakRunnable<RooflightSettingsView>(this){
    
                @Override
                public void run() {
                    mParent.get().setRooflightUI();
                }
                
            });
    }

    private void setRooflightUI() {
        mRooflightStatus.setText(getRooflightStatus());
        mRooflightButton.setText(getRooflightButtonStatus());

        // By default the button is enabled only while an existing rooflight is DISCONNECTED, so a
        // connected light cannot be stopped from here.
        boolean enabled = Service().getRooflight() != null
                && Service().getRooflight().getConnectionState() == ConnectionState.DISCONNECTED;
        
        // With devices-disconnect enabled in the pushed config, the button is enabled in every
        // state except CONNECTING. Example: CONNECTED gives false under the default rule but true
        // here, which lets the user disconnect.
        enabled = PushedConfig.getInstance().getDevicesDisconnectEnabled() ? (Service().getRooflight() != null && Service().getRooflight().getConnectionState() != ConnectionState.CONNECTING) : enabled;
        
        // A missing rooflight leaves the button enabled, so that toggleConnection can request one.
        mRooflightButton.setEnabled(Service().getRooflight() == null || enabled);
        
    }

    @Override
    public void onDestroy() {
        if (Service().getRooflight() != null) {
            Service().getRooflight().removeListener(this);
            Service().getRooflight().removeConnectionListener(this);
        }
        super.onDestroy();
    }

    /**
     * Light on and off events do not change this screen; only the connection events below trigger
     * a refresh.
     */
    @Override
    public void lightOn() {
    }

    @Override
    public void lightOff() {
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
