/*
 * Settings screen for the meter connection: it shows the connection state, connects or disconnects
 * the meter, can clear it, and toggles signature use. The meter manager is a singleton that may be
 * absent, so most uses check getInstance() for null. The view registers as a meter listener on
 * initialization or after a clear. It reacts only to statusChanged, by posting setMeterUI to the
 * UI thread, and it unregisters in onDestroy.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.PanicType;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterError;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakToggleButtonOnCheckedChangeListener;

public class MeterSettingsView extends belroNexBaseView implements IMeterListener {

	private Button						mBackButton;
	private Button						mHomeButton;
	private Button						mMeterButton;
	private Button						mMeterClearButton;
	private TextView					mMeterStatus;
	private ToggleButton				mSignatureDisableButton;
	
	public MeterSettingsView(Context context, belroNexActivity service) { super(context, service); }

	@SuppressWarnings("unchecked")
	@Override
	public void onInitialize() {
		setContentView(R.layout.meter_settings);
		
		mBackButton = (Button) findView(R.id.meter_settings_back_button);
		mBackButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { MeterSettingsView.this.onBackPressed(); }
		});

        mHomeButton = (Button) findView(R.id.meter_settings_home_button);
        mHomeButton.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) { 
        		MeterSettingsView.this.Service().showPreviousView(HomeView.class, MeterSettingsView.class); 
        	} 
        });
		
        mMeterButton = (Button) findView(R.id.meter_settings_connect);
        mMeterButton.setOnClickListener(new WeakOnClickListener<MeterSettingsView>(this) { 
        	public void onClick(View v) { View().toggleConnection(); } 
        });
        
		mMeterStatus = (TextView) findViewById(R.id.meter_settings_status);
		
		mMeterClearButton = (Button) findView(R.id.meter_settings_clear);
		// The clear button exists only when the client configuration allows meter disconnects.
		mMeterClearButton.setVisibility(ClientConfig.getInstance().getMeterDisconnectEnabled() ? View.VISIBLE : View.GONE );
		
		mMeterClearButton.setOnClickListener(new WeakOnClickListener<MeterSettingsView>(this) { 
			public void onClick(View v) { 
				// After clearing, the view is registered again with the manager instance present
				// at that point, if there is one.
				MeterSettingsView.this.Service().clearMeter();
				if (belroNexMeterManager.getInstance() != null){
					belroNexMeterManager.getInstance().addListener((IMeterListener) mView.get()); 
				}				
			}
		});
		
        if (belroNexMeterManager.getInstance() != null) belroNexMeterManager.getInstance().addListener(this);
        
        mSignatureDisableButton = (ToggleButton)findViewById(R.id.meter_settings_signature);
        mSignatureDisableButton.setOnCheckedChangeListener(new WeakToggleButtonOnCheckedChangeListener<MeterSettingsView>(this){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { View().disableSignature(isChecked); }
        });
	}
	
	private void disableSignature(boolean disabled){
		belroNexMeterManager.getInstance().setSignatureDisabled(disabled);
	}
	
	/**
	 * With no manager, the meter is initialized from the pushed configuration; otherwise a
	 * connected meter is stopped and any other status starts it. Labels refresh at once instead of
	 * waiting for statusChanged.
	 */
	private void toggleConnection() {
		if (belroNexMeterManager.getInstance() == null) {
			PushedConfig.getInstance().initializeMeter();
		} else {
			if (belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.CONNECTED) belroNexMeterManager.getInstance().stop(null);
			else belroNexMeterManager.getInstance().start();
		}
		setMeterUI();
	}
	
	@Override
	public void onBackPressed() { super.onBackPressed(); }
	

	/* UI methods - start */
	
	public void show(boolean hideHome){
		mHomeButton.setVisibility(hideHome ? View.GONE : View.VISIBLE);
		// The signature toggle is revealed only when the meter supports it; setChecked can fire
		// the change listener and write the same value back to the manager.
		if (belroNexMeterManager.getInstance() != null && belroNexMeterManager.getInstance().supportsSignature()){
			mSignatureDisableButton.setVisibility(View.VISIBLE);
			mSignatureDisableButton.setChecked(belroNexMeterManager.getInstance().isSignatureDisabled());
		}
        setMeterUI();
	}
	
	/**
	 * Any manager status other than CONNECTED, including DISCONNECTED, reads as connecting; only a
	 * missing manager reads as disconnected.
	 */
	private int getMeterStatus() {
		if (belroNexMeterManager.getInstance() != null) {
			if (!belroNexMeterManager.getInstance().supported()) return R.string.meter_settings_state_not_supported;
			return belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.CONNECTED ? R.string.meter_settings_state_connected : R.string.meter_settings_state_connecting;
		}
		return R.string.meter_settings_state_disconnected; 
	}
	
	/**
	 * The button offers disconnect only when the meter is connected.
	 */
	private int getMeterButtonStatus() {		
		if (belroNexMeterManager.getInstance() == null)  return R.string.meter_settings_connect;
		return belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.CONNECTED ? R.string.meter_settings_disconnect : R.string.meter_settings_connect;
	}
	
	@Override public void error(belroNexMeterError error) { }
	@Override public void stateChanged(belroNexMeterState state) { }
	@Override public void meterRunningData(belroNexMeterData runningData) { }
	@Override public void panic(PanicType panicType) { }
	@Override public void meterPayment(final belroNexMeterData paymentData) { }

	@Override 
	public void statusChanged(belroNexMeterConnectionStatus status) { 
        // setMeterUI touches widgets, so it is run through runOnUiThread.
        if (mService != null) mService.get().runOnUiThread(new WeakRunnable<MeterSettingsView>(this) {
            public void run() { mParent.get().setMeterUI(); }
        });
    }
	
    private void setMeterUI() {
		mMeterStatus.setText(getMeterStatus());
		mMeterButton.setText(getMeterButtonStatus());
		
		// The button is enabled when no manager exists. With disconnects allowed it is enabled in
		// any status but CONNECTING; otherwise only when DISCONNECTED. For example, with
		// disconnects disallowed a CONNECTED meter leaves the button disabled, so the driver
		// cannot disconnect here.
		boolean statusDisconnected = belroNexMeterManager.getInstance() != null && belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.DISCONNECTED; 
		boolean statusCanBeDisconnected = (ClientConfig.getInstance().getMeterDisconnectEnabled()) ? belroNexMeterManager.getInstance() != null && belroNexMeterManager.getInstance().getStatus() != belroNexMeterConnectionStatus.CONNECTING : statusDisconnected;  
		mMeterButton.setEnabled(belroNexMeterManager.getInstance() == null || statusCanBeDisconnected);
	}
    
	@Override
	public void onDestroy() 
	{ 
        // Removing the listener before super.onDestroy stops the manager from calling this view
        // after it is destroyed.
        if (belroNexMeterManager.getInstance() != null)
        	belroNexMeterManager.getInstance().removeListener(this); 
		super.onDestroy(); 
	}
	
	/* UI methods - end */
}
