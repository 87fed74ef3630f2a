/*
 * Shows a list of USB devices for the user to pick from and reports the choice to an
 * IDeviceSelected listener passed to show. When the user backs out, it reports null instead.
 * onInitialize inflates the layout, wires the list and buttons through weak listener wrappers, and
 * registers this view with the UsbSerialDevices singleton. That singleton's callbacks drive the
 * progress bar and reload button, and start a fresh device scan when a device is attached or
 * detached. show writes to the title and back button fields set in onInitialize, so it has to come
 * after it.
 */
package com.belroNex.Views;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belroNex.Adapters.USBSerialDevicesAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Devices.IDeviceSelected;
import com.belroNex.Util.USBSerial.IUSBSerialDevicesRunnable;
import com.belroNex.Util.USBSerial.UsbSerialDevices;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnItemClickListener;

public class USBSerialDevicesView extends DevicesView<UsbDevice> implements IUSBSerialDevicesRunnable {
	
	private IDeviceSelected<UsbDevice> mClickListener = null;
    private USBSerialDevicesAdapter mUSBSerialDevicesAdapter;
    private ListView mUSBSerialDevicesList;
    private TextView mTitle;
    private Button mBackButton;
    private Button mRelaodButton;
    private ProgressBar mProgress;
	
	public USBSerialDevicesView(Context context, belroNexActivity service) {
		super(context, service);
	}
	
	@Override
	public void onInitialize() {
		setContentView(R.layout.usbserial_devices);
		mUSBSerialDevicesAdapter = new USBSerialDevicesAdapter(mService.get());
        mTitle = (TextView) findView(R.id.usbserial_devices_title);
        
        mUSBSerialDevicesList = (ListView)findView(R.id.usbserial_devices_list);
		mUSBSerialDevicesList.setAdapter(mUSBSerialDevicesAdapter);
		// The handler passes the tapped device to the listener, then returns to the active booking
		// view. It picks the meter variant when the service reports a meter is available, and it
		// navigates even when no listener was set.
		mUSBSerialDevicesList.setOnItemClickListener(new WeakOnItemClickListener<USBSerialDevicesView>(this) {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UsbDevice device = (UsbDevice)parent.getItemAtPosition(position);
				if (mClickListener!=null)
					mClickListener.deviceSelected(device);
				Service().showPreviousView(Service().isMeterAvailable() ? ActiveBookingMeterView.class : ActiveBookingView.class, USBSerialDevicesView.class);
			}
		});
		mBackButton = (Button)findView(R.id.usbserial_devices_back_button);
		mBackButton.setOnClickListener(new WeakOnClickListener<USBSerialDevicesView>(this) {
			
			@Override
			public void onClick(View v) {
				View().onBackPressed();
			}
			});
		mRelaodButton = (Button)findView(R.id.usbserial_devices_reload_button);
		mRelaodButton.setOnClickListener(new WeakOnClickListener<USBSerialDevicesView>(this) {
			
			@Override
			public void onClick(View v) {
				View().reload();
			}
		});
		mProgress = (ProgressBar)findViewById(R.id.usbserial_devices_loader);
		// Registering here is what makes deviceSearching, deviceAttached and deviceDettached reach
		// this view.
		UsbSerialDevices.getInstance().addActionListener(this);
	}
	
	private void reload() {
		UsbSerialDevices.getInstance().refreshDeviceList();
	}
	
	@Override
    public void onBackPressed() {
		// With a listener present, back proceeds only if deviceSelected(null) returns true, so the
		// listener can refuse the exit. Without a listener, back always proceeds.
		if (mClickListener!=null) {
			if (mClickListener.deviceSelected(null))
				super.onBackPressed();
		} else
			super.onBackPressed();
    }
	
	@Override
	public void show(IDeviceSelected<UsbDevice> listener, String type, Object data) {
        // A device scan starts every time the view is shown, before the new listener is stored.
        UsbSerialDevices.getInstance().refreshDeviceList();
        mClickListener = listener;
        // The type argument fills the placeholder in the title string resource.
        String title = String.format(this.getContext().getString(R.string.usbserial_devices_title), type);
        mTitle.setText(title);
		// The button shows the exit label when the pushed config's getMeterEnabled is 2 or 3.
		// Otherwise, including when the service or config is null, it shows the back label.
		mBackButton.setText(Service() != null && Service().PushedConfig() != null && (Service().PushedConfig().getMeterEnabled() == 2 || Service().PushedConfig().getMeterEnabled() == 3) ? R.string.usbserial_devices_exit_button : R.string.usbserial_devices_back_button);
    }
	
	@Override
    public void onDestroy() {
		if (mBackButton!=null)
			mBackButton.setOnClickListener(null);
		mBackButton = null;
		mUSBSerialDevicesAdapter = null;
        if (mUSBSerialDevicesList!=null) {
        	mUSBSerialDevicesList.setAdapter(null);
        	mUSBSerialDevicesList.setOnItemClickListener(null);
        	mUSBSerialDevicesList.setOnScrollListener(null);
        }
        mUSBSerialDevicesList = null;
        super.onDestroy();
    }

	@Override
	public void deviceSearching(final boolean started) {
		// Widget changes are posted to the activity's UI thread. If the activity reference is
		// already gone, the update is dropped.
		if (mService!=null && mService.get()!=null)
			mService.get().runOnUiThread(new WeakRunnable<USBSerialDevicesView>(this) {

				@Override
				public void run() {
					// While a scan runs, the spinner is visible and reload is disabled, so a
					// second scan cannot be requested from this button mid-search.
					mProgress.setVisibility(started ? View.VISIBLE : View.GONE);
					mRelaodButton.setEnabled(!started);
				}});
	}

	@Override
	public void deviceAttached(UsbDevice device) {
		// Attach and detach both just rescan the whole list; the device argument is not used.
		UsbSerialDevices.getInstance().refreshDeviceList();
	}

	@Override
	public void deviceDettached(UsbDevice device) {
		UsbSerialDevices.getInstance().refreshDeviceList();
	}

	@Override
	public int getPrioriy() {
		return 4;
	}
}
