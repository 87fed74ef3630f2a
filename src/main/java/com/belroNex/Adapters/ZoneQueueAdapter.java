/*
 * Shows the drivers waiting in a zone queue, one row per DriverInfo, with an identifier, queue
 * position, status text and vehicle info. The adapter starts with no items and is filled through
 * the ArrayAdapter add methods. A row is inflated and given the preferred font only when no
 * recycled view is passed in. Any row field missing from the layout is skipped.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.DriverInfo;
import com.belroNex.API.Entities.enums.ZoneQueueRef;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Views.belroNexBaseView;

public class ZoneQueueAdapter extends ArrayAdapter<DriverInfo>{

	public ZoneQueueAdapter(Context context, int resourceId) {
		super(context, resourceId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null)
		{
		    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    v = vi.inflate(R.layout.zone_queue_row, null);
			belroNexBaseView.setFontRecursive(v, belroNexDriverPreference.getInstance(getContext()).getFont());
		}
		DriverInfo z = getItem(position);
		if (z != null){
		    TextView driver = (TextView) v.findViewById(R.id.zone_queue_row_driver);
		    TextView positionTextView = (TextView) v.findViewById(R.id.zone_queue_row_position);
		    TextView status = (TextView) v.findViewById(R.id.zone_queue_row_status);
		    TextView vtype = (TextView) v.findViewById(R.id.zone_queue_row_vtype);
		    if (driver != null)
		    {	
		    		// The driver's own ID is shown unless the client config sets queues to be
		    		// referenced by vehicle and the driver has a vehicle, in which case the
		    		// vehicle's ID replaces it.
		    		String id =  z.getPersonalID();
		    		if (ClientConfig.getInstance().getZoneQueueRef() == ZoneQueueRef.Vehicle)
		    			if (z.getVehicle() != null)
		    				id = z.getVehicle().getPersonalID();
		    		driver.setText(id);
		    }	
		    if (positionTextView!=null)
		    {	
				// With the home queue hidden the position reads as not available; otherwise a
				// position of 0 is left blank, so a driver at 2 reads "2" and one at 0 shows
				// nothing.
				if (ClientConfig.getInstance().getHideHomeQueue())
					positionTextView.setText(getContext().getString(R.string.value_na));
				else
					positionTextView.setText( z.getPosition() == 0 ? "" : Integer.toString( z.getPosition()));
		    }	
		    if (status != null)
		    {	
		    	// getStatusInfo gives a string resource id, which is resolved through the
		    	// adapter's context.
		    	status.setText(getContext().getString(z.getStatusInfo()));
		    }
		    if (vtype != null)
		    {	
		    	// A driver with no vehicle gets an empty vehicle field.
		    	vtype.setText(z.getVehicle() != null ? z.getVehicle().getInfo(getContext()) : "");
		    }
		}
		return v;
	}
}
