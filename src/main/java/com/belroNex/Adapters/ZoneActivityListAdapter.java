/*
 * Shows zone activity rows with the zone title, the number of drivers and the upcoming request
 * count. The driver count is masked when the client configuration hides the home queue.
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

public class ZoneActivityListAdapter extends ArrayAdapter<Zone>
{    
    public ZoneActivityListAdapter(Context context, int resource) 
    {
        super(context, resource);        
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.zones_activity_list_row, null);
            // The user's font is applied only when a row is first inflated.
            belroNexBaseView.setFontRecursive(convertView, belroNexDriverPreference.getInstance(getContext()).getFont());
        }

        Zone zone = getItem(position);
        
        if (zone != null)
        {            
            TextView zoneName = (TextView) convertView.findViewById(R.id.zones_activity_name);
            TextView zoneDrivers = (TextView) convertView.findViewById(R.id.zones_activity_drivers);
            TextView zoneUpcoming = (TextView) convertView.findViewById(R.id.zones_activity_upcoming);

            if(zoneName != null)
                zoneName.setText(zone.getTitle());
            
            if(zoneDrivers != null)
                zoneDrivers.setText(ClientConfig.getInstance().getHideHomeQueue() ? getContext().getString(R.string.value_na) : Integer.toString(zone.getTotal()));                
            
            // The upcoming count comes from the zone's stats requests, and "0" is shown when the
            // zone has no stats.
            if(zoneUpcoming != null && zone.getStats() != null)
                zoneUpcoming.setText(Integer.toString(zone.getStats().getRequests()));
            else
                zoneUpcoming.setText("0");
        }
        
        return convertView;
    }
    
}
