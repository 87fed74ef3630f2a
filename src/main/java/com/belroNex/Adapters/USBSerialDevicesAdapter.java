/*
 * Serves the USB serial devices known to the UsbSerialDevices singleton as list rows instead of
 * keeping its own list. The constructor registers the adapter as that singleton's listener. When
 * device search state changes, the data set is refreshed on the activity's UI thread. getCount and
 * getView read the singleton's device info list, while getItem reads its device list at the same
 * index.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.USBSerial.IUSBSerialDevicesRunnable;
import com.belroNex.Util.USBSerial.UsbSerialDevices;
import com.belroNex.Util.WeakRunnable;

import java.lang.ref.WeakReference;

public class USBSerialDevicesAdapter extends BaseAdapter implements IUSBSerialDevicesRunnable
{
    /**
     * Held weakly so the adapter, which the singleton keeps as a listener, does not keep the
     * activity alive.
     */
    private WeakReference<belroNexActivity> mContext;

    public USBSerialDevicesAdapter(belroNexActivity context)
    {
        mContext = new WeakReference<>(context);        
        UsbSerialDevices.getInstance().addActionListener(this);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        if(view == null)
        {
            LayoutInflater inflater = (LayoutInflater) mContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.bluetooth_devices_row, null);
        }
        
        // Each info entry holds the name at index 0 and the ID at index 1; an entry with fewer
        // than two items leaves the row's text unchanged.
        String[] info = UsbSerialDevices.getInstance().getDevicesInfo().get(i);
        
        if(info != null && info.length >= 2)
        {
            String deviceName = info[0];
            String deviceID = info[1];

            TextView textViewName = (TextView) view.findViewById(R.id.bluetooth_devices_row_name);
            TextView textViewID = (TextView) view.findViewById(R.id.bluetooth_devices_row_id);
            
            textViewName.setText(deviceName);
            textViewID.setText(deviceID);            
        }
        
        return view;
    }

    @Override
    public int getCount()
    {
        // A null info list counts as zero rows.
        if(UsbSerialDevices.getInstance().getDevicesInfo() != null)
            return UsbSerialDevices.getInstance().getDevicesInfo().size();
        
        return 0;
    }

    @Override
    public UsbDevice getItem(int i)
    {
        return UsbSerialDevices.getInstance().getDevices().get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // All items report id 0.
        return 0;
    }

    @Override
    public void deviceSearching(boolean isSearching)
    {
        // No refresh is posted once the activity has been collected.
        belroNexActivity activity = mContext.get();
        if(activity == null)
            return;
        // notifyDataSetChanged must run on the UI thread; the WeakRunnable reaches the adapter
        // through mParent.
        activity.runOnUiThread(new WeakRunnable<USBSerialDevicesAdapter>(this)
        {
            @Override
            public void run()
            {
                mParent.get().notifyDataSetChanged();
            }
        });
    }

    /**
     * Attach and detach events are ignored; the list refreshes only on search state changes.
     */
    @Override
    public void deviceAttached(UsbDevice device)
    {

    }

    @Override
    public void deviceDettached(UsbDevice device)
    {

    }    
}
