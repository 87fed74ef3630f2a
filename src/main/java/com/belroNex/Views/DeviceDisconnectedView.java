/*
 * Shows a notice that the meter device is disconnected, with the device name, a status message and
 * an optional progress spinner. onInitialize inflates the layout and wires a clear button that
 * asks the service to clear the meter. That button is shown only when meter disconnect is enabled
 * in ClientConfig. setStatus is then called to refresh the texts and spinner, and getStatusText
 * picks the message resource.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Widgets.WeakOnClickListener;

public class DeviceDisconnectedView extends belroNexBaseNotificationView {
    private TextView mDeviceText;
    private TextView mStatusText;
    private ProgressBar mProgressBar;

    private ImageButton mClearButton;

    public DeviceDisconnectedView(Context context, belroNexActivity activity) {
        super(context, activity);
    }

    @Override
    protected void onInitialize() {
        setContentView(R.layout.device_disconnected);

        mDeviceText = (TextView) findView(R.id.device_disconnected_device);
        mStatusText = (TextView) findView(R.id.device_disconnected_status);
        mProgressBar = (ProgressBar) findView(R.id.device_disconnected_progress);
        mClearButton = (ImageButton) findView(R.id.device_disconnected_clear);

        // The clear button uses the theme's printer icon, and its visibility follows the
        // meter-disconnect flag read once here at initialisation.
        mClearButton.setImageResource(getThemeResourceId(R.attr.printer));
        mClearButton.setVisibility( (ClientConfig.getInstance().getMeterDisconnectEnabled() ? View.VISIBLE : View.GONE));

        // When the feature is off, the button is GONE and its layout width is also set to zero.
        if (!ClientConfig.getInstance().getMeterDisconnectEnabled()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mClearButton.getLayoutParams();

            params.width = 0;

            mClearButton.setLayoutParams(params);
        }

        mClearButton.setOnClickListener(new WeakOnClickListener<DeviceDisconnectedView>(this) {
            @Override
            public void onClick(View v) {
                DeviceDisconnectedView.this.Service().clearMeter();
            }
        });
    }

    /**
     * The views are assigned only in onInitialize, so each null check makes a call made before
     * initialisation skip that view instead of failing.
     */
    public void setStatus(belroNexMeterConnectionStatus status, String device, boolean showProgressBar) {
        if (mDeviceText != null) {
            mDeviceText.setText(String.format(Service().getString(R.string.device_disconnected_device), device));
        }

        if (mStatusText != null) {
            mStatusText.setText(getStatusText(status, showProgressBar));
        }

        if (mProgressBar != null) {
            // The spinner is visible only when showProgressBar is true and the status is
            // CONNECTING; any other combination hides it.
            mProgressBar.setVisibility((!showProgressBar || status != belroNexMeterConnectionStatus.CONNECTING) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * The checks run in order, so a false showProgressBar wins over any status. With true and
     * CONNECTING, Verifone gets the waiting text and other devices get the connecting text; every
     * other status maps to disconnected.
     */
    private int getStatusText(belroNexMeterConnectionStatus status, boolean showProgressBar) {
        if (!showProgressBar) {
            return R.string.device_disconnected_status_not_supported;
        }

        if (status == belroNexMeterConnectionStatus.CONNECTING && PushedConfig.getInstance().isVerifone()) {
            return R.string.device_disconnected_status_waiting_connection;
        }

        if (status == belroNexMeterConnectionStatus.CONNECTING) {
            return R.string.device_disconnected_status_connecting;
        }
        else {
            return R.string.device_disconnected_status_disconnected;
        }
    }
}
