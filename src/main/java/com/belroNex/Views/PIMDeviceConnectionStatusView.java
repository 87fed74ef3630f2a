/*
 * A notification view that shows a card device's name and its connection state. onInitialize looks
 * up the three widgets. setStatus fills the name into a format string, picks a status message and
 * shows the spinner only while connecting. The null checks let setStatus run before initialization
 * without touching missing widgets.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.PIM.PIMConnectionStatus;

public class PIMDeviceConnectionStatusView extends belroNexBaseNotificationView {
	
	private TextView mDeviceText;
	private TextView mStatusText;
	private ProgressBar mProgressBar;
	
	public PIMDeviceConnectionStatusView(final Context context, final belroNexActivity parent) {
		super(context, parent);
	}

	@Override
	protected void onInitialize() {
		setContentView(R.layout.pim_device_connection_status);

		mDeviceText = (TextView)findView(R.id.pim_device_connection_status_device);
		mStatusText = (TextView)findView(R.id.pim_device_connection_status_status);
		mProgressBar = (ProgressBar)findView(R.id.pim_device_connection_status_progress);
	}
	
	public void setStatus(PIMConnectionStatus status, String name) {
		if (mDeviceText != null)
			mDeviceText.setText(String.format(Service().getString(R.string.pim_device_connection_status_device), name));
		
		if (mStatusText != null)
			mStatusText.setText(getStatusText(status));
		
		if (mProgressBar != null)
			mProgressBar.setVisibility(status == PIMConnectionStatus.CONNECTING ? View.VISIBLE : View.INVISIBLE);
	}

	private int getStatusText(PIMConnectionStatus status) {
		// There are three outcomes. CONNECTING with isVerifonePIM true gives the waiting text,
		// CONNECTING otherwise gives the connecting text, and any other status gives the
		// disconnected text.
		return status == PIMConnectionStatus.CONNECTING && PushedConfig.getInstance().isVerifonePIM() ? 
				R.string.pim_device_connection_status_status_waiting_connection : 
				status == PIMConnectionStatus.CONNECTING ?
						R.string.pim_device_connection_status_status_connecting :
						R.string.pim_device_connection_status_status_disconnected;
	}
}
