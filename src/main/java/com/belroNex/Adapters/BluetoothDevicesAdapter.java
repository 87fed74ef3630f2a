/*
 * List adapter that shows Bluetooth devices from an IBluetoothDevices source. It refreshes when
 * that source reports a found device, a bond-state change or a change in searching.
 * setBluetoothDevices registers the adapter as the source's action listener and destroy
 * unregisters it, so both must be paired for the source to stop calling back. getCount and getItem
 * return zero or null while no source or device list is set.
 */
package com.belroNex.Adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.bluetooth.IBluetoothDevices;
import com.belroNex.Util.bluetooth.IBluetoothDevicesRunnable;

import java.util.UUID;

public class BluetoothDevicesAdapter extends BaseAdapter implements IBluetoothDevicesRunnable {
	
	private IBluetoothDevices mBluetoothDevices;
	private belroNexActivity mContext;
	private final int mLayoutID;
	
	public BluetoothDevicesAdapter(belroNexActivity context, int layoutID) {
		mContext = context;
		mLayoutID = layoutID;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(mLayoutID, null);
		}
		
		// getView is only reached for positions below getCount, which is zero without a source, so
		// the source and its list are present here.
		BluetoothDevice device = mBluetoothDevices.getDevices().get(position);
		boolean isBonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
		
		TextView nameText = (TextView) view.findViewById(R.id.bluetooth_devices_row_name);
		TextView idText = (TextView) view.findViewById(R.id.bluetooth_devices_row_id);
		// Rows read as the paired or not-paired label, a colon, the device name and a full stop.
		String name = (isBonded ? mContext.getString(R.string.bluetooth_devices_paired) : mContext.getString(R.string.bluetooth_devices_not_paired)) + ": " + device.getName() + ".";
		nameText.setText(name);
		idText.setText(device.getAddress());
		return view;
	}
	
	@Override
	public Object getItem(int i) {
		return mBluetoothDevices != null && mBluetoothDevices.getDevices() != null ? mBluetoothDevices.getDevices().get(i) : null;
	}
	
	@Override
	public long getItemId(int i) {
		return i;
	}
	
	@Override
	public int getCount() {
		return mBluetoothDevices != null && mBluetoothDevices.getDevices() != null ? mBluetoothDevices.getDevices().size() : 0;
	}
	
	@Override
	public void onStateChanged(boolean enabled) {
	}
	
	@Override
	public void deviceFound(BluetoothDevice device) {
		reload();
	}
	
	/**
	 * Reload the UI
	 */
	private void reload(){
		// notifyDataSetChanged must run on the UI thread, so device events from any thread are
		// posted there through the activity.
		mContext.runOnUiThread(new WeakRunnable<BluetoothDevicesAdapter>(this) {
			@Override
			public void run() {
				mParent.get().notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void deviceBoundStateChanged(BluetoothDevice device, int oldState, int state) {
		reload();
	}
	
	@Override
	public void deviceUIDAvailable(BluetoothDevice device, UUID uuid) {
	}
	
	@Override
	public void deviceSelected(BluetoothDevice device) {
		
	}
	
	@Override
	public void deviceSearching(boolean searching) {
		reload();
	}
	
	public void setBluetoothDevices(IBluetoothDevices bluetoothDevices) {
		// destroy first unregisters from any previous source, so the adapter never listens to two
		// at once; the argument must not be null.
		destroy();
		mBluetoothDevices = bluetoothDevices;
		mBluetoothDevices.addActionListener(this);
	}
	
	public void destroy(){
		if(mBluetoothDevices != null){
			mBluetoothDevices.removeActionListner(this);
		}
		mBluetoothDevices = null;
	}
	
	public IBluetoothDevices getBluetoothDevices() {
		return mBluetoothDevices;
	}
}
