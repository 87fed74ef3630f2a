package com.belroNex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroNex.API.Entities.Type;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Views.belroNexBaseView;

/**
 * Lists the prepaid programs by name. The row layout is a TextView.
 */
public class PrepaidProgramsAdapter extends ArrayAdapter<Type> {

	private int mResource;

	public PrepaidProgramsAdapter(Context context, int resource) {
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
		Type program = getItem(position);
		if (v instanceof TextView)
			((TextView) v).setText(program != null && program.getName() != null ? program.getName() : "");
		return v;
	}
}
