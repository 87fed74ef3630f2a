/*
 * Shows each zone of a fixed array as one list row with its title and two counts. A row is
 * inflated from zone_list_row only when the list passes no recycled view. When the client config
 * hides the home queue, both count fields show the not-available string instead of numbers.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Zone;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Views.belroNexBaseView;

public class ZoneListAdapter extends ArrayAdapter<Zone>{
	
	public ZoneListAdapter(Context context,  int layout, Zone[] objects) {
		super(context, layout, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		// A recycled row already has the preferred font, so setFontRecursive runs only on a newly
		// inflated row.
		if (v == null)
		{
		    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    v = vi.inflate(R.layout.zone_list_row, null);
			belroNexBaseView.setFontRecursive(v, belroNexDriverPreference.getInstance(getContext()).getFont());
		}
		Zone z = getItem(position);
		if(z != null){
		    TextView name = (TextView) v.findViewById(R.id.zone_list_name);
		    TextView drivers = (TextView) v.findViewById(R.id.zone_list_drivers);
		    TextView jobs = (TextView) v.findViewById(R.id.zone_list_jobs);
		    if (name != null)
		    		name.setText(z.getTitle());
		    
		    String valueNa = getContext().getString(R.string.value_na);
		    
		    // The drivers field shows the zone's position value and the jobs field its total, so a
		    // zone with position 3 and total 7 reads "3" and "7".
		    if (drivers != null)
			    	drivers.setText(ClientConfig.getInstance().getHideHomeQueue() ? valueNa :  Integer.toString(z.getPosition()));
		    
		    if (jobs != null)
			    	jobs.setText(!ClientConfig.getInstance().getHideHomeQueue() ? Integer.toString(z.getTotal()) :  valueNa);
		}
		return v; 
	}
}
