/*
 * Array adapter that shows each booking referrer as a row with its name, inflating the row layout
 * and applying the preferred font only when no view is recycled.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroNex.API.Entities.BookingReferrer;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Views.belroNexBaseView;

public class ActiveBookingPaymentTypeReferrerAdapter extends ArrayAdapter<BookingReferrer> {
	public ActiveBookingPaymentTypeReferrerAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows keep the font already applied, so it is set only on a new inflation.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.active_booking_payment_type_referrer_row, null);
            belroNexBaseView.setFontRecursive(convertView, belroNexDriverPreference.getInstance(getContext()).getFont());
		}

		BookingReferrer o = getItem(position);

		// A null item leaves a recycled row showing the previous referrer's name.
		if (o != null) {
			TextView referrerName = (TextView) convertView.findViewById(R.id.active_booking_payment_type_referrer_row_name);
			if (referrerName != null) {
				referrerName.setText(o != null ? o.getName() : "");
			}
		}
		return convertView;
	}
}
