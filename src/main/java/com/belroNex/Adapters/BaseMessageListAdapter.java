package com.belroNex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Views.belroNexBaseView;

/**
 * Lists the ready-made messages to base, one text per row. The row layout is a TextView.
 */
public class BaseMessageListAdapter extends ArrayAdapter<String> {

	private int mResource;

	public BaseMessageListAdapter(Context context, int resource) {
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
		String message = getItem(position);
		if (v instanceof TextView)
			((TextView) v).setText(message != null ? message : "");
		return v;
	}
}
