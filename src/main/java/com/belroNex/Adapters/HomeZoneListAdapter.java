/*
 * Fills each zone row with the zone title in upper case. Unless the client config hides the queue,
 * it also shows the zone's position and total and, when there are any, its request count. A reused
 * row is refilled on every call.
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

/**
 * A custom ArrayAdapter used to display the list of zones.
 *
 */
public class HomeZoneListAdapter extends ArrayAdapter<Zone> {

	public HomeZoneListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.home_zone_list_row, null);
			//Set font
			belroNexBaseView.setFontRecursive(row, belroNexDriverPreference.getInstance(getContext()).getFont());
		}

		Zone zone = this.getItem(position);
    	if (zone != null) {
            TextView txtName = (TextView) row.findViewById(R.id.home_zone_list_name);
            TextView txtPosition = (TextView) row.findViewById(R.id.home_zone_list_position);
            
            if (txtName != null) {
            	// A null title gives an empty name; upper-casing uses the default locale.
            	txtName.setText(zone != null && zone.getTitle() != null ? zone.getTitle().toUpperCase() : "");
            }
            if (txtPosition != null) {
            	// When the queue is hidden the text is cleared, so a recycled row does not keep
            	// the previous zone's numbers.
            	if (! ClientConfig.getInstance().getHideHomeQueue()) {
	            	// With no requests, the empty format gets only position and total. Otherwise
	            	// requests is a third argument: position 2, total 5 and 3 requests pass 2, 5,
	            	// 3.
	            	if (zone.getRequests() == 0) {
	            		txtPosition.setText(String.format(getContext().getString(R.string.home_zone_list_position_empty), zone.getPosition(), zone.getTotal()));
	            	} else {
	            		txtPosition.setText(String.format(getContext().getString(R.string.home_zone_list_position), zone.getPosition(), zone.getTotal(), zone.getRequests()));
	            	}
            	} else {
            		txtPosition.setText("");
            	}
            }
        }

        return row;
    }

}
