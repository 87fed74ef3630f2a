/*
 * Device picker that lists Bluetooth devices from an IBluetoothDevices source. show() supplies
 * that source along with a listener for the choice. show() moves this view's action-listener
 * registration from any previous source to the new one and stores the source in the adapter;
 * deviceSearching callbacks then toggle the progress bar and the reload button. Picking a row
 * reports the device, releases the source and returns to the meter or plain active booking view.
 * Backing out reports null, or stops the application when getMeterEnabled() is 2 or 3 and no meter
 * is connected or connecting. releaseBluetoothDevices is the shared teardown for selection, back
 * and onDestroy.
 */
package com.belroNex.Views;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belroNex.Adapters.BluetoothDevicesAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Devices.IDeviceSelected;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.bluetooth.IBluetoothDevices;
import com.belroNex.Util.bluetooth.IBluetoothDevicesRunnable;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnItemClickListener;

import java.util.UUID;

public class BluetoothDevicesView extends DevicesView<BluetoothDevice> implements IBluetoothDevicesRunnable
{	
	private Button mRelaodButton, mSettingsButton; 
    private ProgressBar mProgress;
    private TextView mTitle;
    private ListView mBluetoothDevicesList;

    private BluetoothDevicesAdapter mBluetoothDevicesAdapter;

    /**
     * Receives the chosen device, or null when the user backs out; it is replaced on each show()
     * call.
     */
    private IDeviceSelected<BluetoothDevice> mBluetoothDeviceSelectedListener;
    private Button mBackButton;

    public BluetoothDevicesView(Context context, belroNexActivity service)
    {
        super(context, service);
    }

    @Override
    public void onInitialize()
    {
        setContentView(R.layout.bluetooth_devices);
        
        mBluetoothDevicesAdapter = new BluetoothDevicesAdapter(Service(), R.layout.bluetooth_devices_row);
        
        mTitle = (TextView)findView(R.id.bluetooth_devices_title);
        mBluetoothDevicesList = (ListView)findView(R.id.bluetooth_devices_list);
        mBluetoothDevicesList.setAdapter(mBluetoothDevicesAdapter);
        mBluetoothDevicesList.setOnItemClickListener(new WeakOnItemClickListener<BluetoothDevicesView>(this) 
        {
            @Override
            public void onItemClick(AdapterView<?> parentView, android.view.View childView, int position, long id)
            {
            	// The item is read from the AdapterView, so the device matches the adapter's
            	// current contents at that position.
            	BluetoothDevice device   = (BluetoothDevice)parentView.getItemAtPosition(position);
           
            	View().onDeviceSelected(device);
            }
        });

        mBackButton = (Button)findView(R.id.bluetooth_devices_back_button);
        mBackButton.setOnClickListener(new WeakOnClickListener<BluetoothDevicesView>(this) 
        {
			@Override
			public void onClick(android.view.View v) 
			{
				// Reports that no device was chosen and releases the source, then hands off to
				// onBackPressed, which decides between going back and exiting.
				if (mBluetoothDeviceSelectedListener != null)
				{
					mBluetoothDeviceSelectedListener.deviceSelected(null);
				}
				releaseBluetoothDevices();
				
				View().onBackPressed();
			}
		});

        mRelaodButton = (Button)findView(R.id.bluetooth_devices_reload_button);
        mRelaodButton.setOnClickListener(new WeakOnClickListener<BluetoothDevicesView>(this) 
        {
			@Override
			public void onClick(android.view.View v) 
			{
				View().reload();
			}
		});
        
        mSettingsButton = (Button)findView(R.id.bluetooth_devices_settings_button);
        mSettingsButton.setOnClickListener(new WeakOnClickListener<BluetoothDevicesView>(this) 
        {
			@Override
			public void onClick(android.view.View v) 
			{
				View().settings();
			}
		});
        
        mProgress = (ProgressBar)this.findViewById(R.id.bluetooth_devices_loader);
    }


    private void onDeviceSelected(BluetoothDevice device)
    {
        if (mBluetoothDeviceSelectedListener != null) 
            mBluetoothDeviceSelectedListener.deviceSelected(device);
        releaseBluetoothDevices();
        
        // The meter timer is re-enabled before leaving, as onBackPressed also does.
        Service().setDisableShowMeterTimer(false);
        
        // The target view depends on isMeterAvailable(); this class is passed as the view being
        // left.
        Service().showPreviousView(Service().isMeterAvailable() ? ActiveBookingMeterView.class : ActiveBookingView.class, BluetoothDevicesView.class);
    }

    private void settings()  
    {
    	// Opens the settings of the device source held by the adapter; show() must have set a
    	// source first.
    	mBluetoothDevicesAdapter.getBluetoothDevices().openSettings();
    }
    
    private void reload()
    {
        // Reload is skipped when no source has been set or the adapter is gone.
        if (mBluetoothDevicesAdapter != null && mBluetoothDevicesAdapter.getBluetoothDevices() != null )
            mBluetoothDevicesAdapter.getBluetoothDevices().reload();
    }
    
    
    @Override
    public void onBackPressed()
    {
    	// && binds tighter than ||, so this reads as (config present and getMeterEnabled() neither
    	// 2 nor 3) or meter CONNECTED or CONNECTING; e.g. a value of 2 with the meter disconnected
    	// exits the app, while a value of 2 during CONNECTING goes back normally.
    	if (Service() != null 
    			&& Service().PushedConfig() != null 
    			&& (Service().PushedConfig().getMeterEnabled() != 2 && Service().PushedConfig().getMeterEnabled() != 3 )
    			|| (belroNexMeterManager.getInstance() != null && (belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.CONNECTED || belroNexMeterManager.getInstance().getStatus() == belroNexMeterConnectionStatus.CONNECTING)))
    	{
	    	if (mBluetoothDeviceSelectedListener != null)
	    	{
	    		mBluetoothDeviceSelectedListener.deviceSelected(null);
	    	}
	        releaseBluetoothDevices();
	        Service().setDisableShowMeterTimer(false);
	        super.onBackPressed();
    	}
    	else
    	{
    		Service().stopApplication(false);
    	}
    }


    @Override
    public void show(IDeviceSelected<BluetoothDevice> deviceSelectedListener, String name, Object bluetoothDevices)
    {
        mBluetoothDeviceSelectedListener = deviceSelectedListener;
        // Detaching from the previous source first means a repeated show() leaves this view
        // registered with the new source only.
        if (mBluetoothDevicesAdapter.getBluetoothDevices() != null) 
            mBluetoothDevicesAdapter.getBluetoothDevices().removeActionListner(this);
        // bluetoothDevices must implement IBluetoothDevices; any other type throws
        // ClassCastException here, and null fails at addActionListener.
        IBluetoothDevices devices = (IBluetoothDevices) bluetoothDevices;
        mBluetoothDevicesAdapter.setBluetoothDevices(devices);
        devices.addActionListener(this);

        // The title string takes name as its format argument.
        mTitle.setText(String.format(getContext().getString(R.string.bluetooth_devices_title), name));
        
        // The label follows onBackPressed: when getMeterEnabled() is 2 or 3, back can close the
        // app, so the button reads as exit.
        mBackButton.setText(
        		( 
        				(Service() != null 
						&& Service().PushedConfig() != null 
						&& (Service().PushedConfig().getMeterEnabled() == 2 || Service().PushedConfig().getMeterEnabled() == 3))
        				) 
        				? R.string.bluetooth_devices_exit_button : R.string.bluetooth_devices_back_button);
    }

    @Override
    public void onDestroy()
    {
    	if (mBackButton != null)
    	{
    		mBackButton.setOnClickListener(null);
    	}
    	mBackButton = null;
    	
        // Teardown releases the device source, destroys the adapter and detaches the list
        // listeners before the base onDestroy.
        releaseBluetoothDevices();
        if (mBluetoothDevicesAdapter != null)
        {
            if (mBluetoothDevicesAdapter.getBluetoothDevices() != null) 
                mBluetoothDevicesAdapter.getBluetoothDevices().removeActionListner(this);
            mBluetoothDevicesAdapter.destroy();
        }
        mBluetoothDevicesAdapter = null;

        if (mBluetoothDevicesList != null)
        {
            mBluetoothDevicesList.setAdapter(null);
            mBluetoothDevicesList.setOnItemClickListener(null);
            mBluetoothDevicesList.setOnScrollListener(null);
        }
        mBluetoothDevicesList = null;
       
        super.onDestroy();
    }

    private void releaseBluetoothDevices()
    {
        if (mBluetoothDevicesAdapter != null)
        {
            // Unregisters this view from the source and destroys the adapter, but keeps the
            // adapter reference, so later calls still find it.
            if (mBluetoothDevicesAdapter.getBluetoothDevices() != null) mBluetoothDevicesAdapter.getBluetoothDevices().removeActionListner(this);
            mBluetoothDevicesAdapter.destroy();
        }
    }

    /**
     * These device events need nothing from this view and are left empty; only deviceSearching
     * updates the UI.
     */
    @Override
    public void onStateChanged(boolean hasControl) {}

    @Override
    public void deviceBoundStateChanged(BluetoothDevice device, int newBoundState, int oldBoundState){}

    @Override
    public void deviceFound(BluetoothDevice device) { }

    @Override
    public void deviceUIDAvailable(BluetoothDevice device, UUID uuid) { }

    @Override
    public void deviceSelected(BluetoothDevice device){ }

    @Override
    public void deviceSearching(boolean searching) 
    {
    	// While a search runs, the progress bar shows and reload is disabled, so the button cannot
    	// start another search in the meantime.
    	mProgress.setVisibility(searching ? android.view.View.VISIBLE : android.view.View.GONE);
    	mRelaodButton.setEnabled(!searching);
    }

    @Override
    public int getPrioriy() { return 4; }
}
