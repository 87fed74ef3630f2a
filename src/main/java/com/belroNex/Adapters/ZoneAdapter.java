/*
 * Adapts a fixed array of zones into rows whose single label shows the padded zone title above a
 * "position/total" line. The position appears only when the service's pushed configuration has the
 * queue enabled.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroNex.API.Entities.Zone;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Views.belroNexBaseView;

public class ZoneAdapter extends ArrayAdapter<Zone> 
{

    public ZoneAdapter(Context context, int resource, Zone[] values) 
    {
        super(context, resource, values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.zone_row, null);
            belroNexBaseView.setFontRecursive(convertView, belroNexDriverPreference.getInstance(getContext()).getFont());
        }

        Zone zone = getItem(position);
        
        if (zone != null)
        {             
            final TextView zoneLabel = (TextView) convertView.findViewById(R.id.zone_row_label);
                  
            if(zoneLabel != null)
                zoneLabel.setText("  " + zone.getTitle() + "  " + "\n" + (belroNexActivity.getService().PushedConfig().getQueue() ? zone.getPosition() : 0) + "/" + zone.getTotal());
        }

        return convertView;
    }
}
