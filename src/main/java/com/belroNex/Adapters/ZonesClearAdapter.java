package com.belroNex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belroNex.API.Entities.Zone;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Views.belroNexBaseView;

/**
 * Lists the driver's zones by title, each checked while the zone is eligible. The row layout is a
 * checkable TextView, and the list is in multiple choice mode.
 */
public class ZonesClearAdapter extends ArrayAdapter<Zone> {

	private int mResource;

	public ZonesClearAdapter(Context context, int resource) {
		super(context, resource);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// The font is applied only when a row is inflated, so recycled rows keep theirs.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(mResource, null);
			belroNexBaseView.setFontRecursive(v, belroNexDriverPreference.getInstance(getContext()).getFont());
		}
		Zone zone = getItem(position);
		if (zone != null) {
			if (v instanceof TextView)
				((TextView) v).setText(zone.getTitle());
			// The list keeps the checked states, so the zone's flag is set there; the list then
			// checks the row.
			if (parent instanceof ListView)
				((ListView) parent).setItemChecked(position, zone.getEligible());
		}
		return v;
	}
}
