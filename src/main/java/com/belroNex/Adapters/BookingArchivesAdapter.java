/*
 * Fills each row of an archived-bookings list with the fare, the pickup time, the address and a
 * note marker, and colours the text by payment type. A row is inflated and given its font only
 * once; after that, each getView call refills a reused row. Text colours come from theme
 * attributes, which getThemeResourceId resolves against the theme captured in the constructor.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroNex.API.Entities.BookingArchive;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.PaymentType;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.DateUtil;
import com.belroNex.Util.ThemeManager;
import com.belroNex.Views.belroNexBaseView;

import java.util.Calendar;

public class BookingArchivesAdapter extends ArrayAdapter<BookingArchive> {

	/**
	 * Theme resource captured at construction, so a theme change made later is not seen by this
	 * adapter.
	 */
	private int theme;
	
	public BookingArchivesAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);

		theme = ThemeManager.getInstance().getTheme(getContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.bookingarchives_row, null);
			//Set font
			belroNexBaseView.setFontRecursive(row, belroNexDriverPreference.getInstance(getContext()).getFont());
		}

		BookingArchive part = this.getItem(position);
    	if (part != null) {
            TextView txtMeter = (TextView) row.findViewById(R.id.bookingarchives_meter);
            TextView txtDate = (TextView) row.findViewById(R.id.bookingarchives_date);
            TextView txtTo = (TextView) row.findViewById(R.id.bookingarchives_to);
            ImageView imgNote = (ImageView) row.findViewById(R.id.bookingarchives_note);
            // Cash bookings use the list_row_label attribute, compared ignoring case. Any other
            // account type, including a null one, uses list_row_selected_label.
            ColorStateList colors = getContext().getResources().getColorStateList(getThemeResourceId(part.getAccountType() != null &&
            		PaymentType.CASH.getValue().equalsIgnoreCase(part.getAccountType()) ?
            				R.attr.list_row_label : R.attr.list_row_selected_label));
            
            if (txtMeter != null) {
            	if (part.getPayment() != null) {
            		// Shows the payment total with the configured currency symbol; without a
            		// payment the row shows the not-available text.
            		txtMeter.setText(String.format(getContext().getString(R.string.currency_format), ClientConfig.getInstance().getCurrencySymbol(), part.getPayment().getTotal()));		            		
            	} else {
            		txtMeter.setText(getContext().getString(R.string.bookingarchives_meter_na));
            	}
            	txtMeter.setTextColor(colors);
            }
            if (txtDate != null) {
            	Calendar c = Calendar.getInstance();
            	// The pickup date is held in seconds, so the multiply by a long literal widens it
            	// before it can overflow int.
            	c.setTimeInMillis(part.getPickupDate() * 1000L);
            	Calendar c1 = Calendar.getInstance();

            	// Day, month and year are compared with the current time. A booking from today
            	// shows only its time, prefixed with "@"; any other day shows the short date.
            	if (c.get(Calendar.DATE) == c1.get(Calendar.DATE) && 
        			c.get(Calendar.MONTH) == c1.get(Calendar.MONTH) &&
        			c.get(Calendar.YEAR) == c1.get(Calendar.YEAR)) {
                	txtDate.setText("@"+DateUtil.format(part.getPickupDate() * 1000L, ClientConfig.getInstance().getTimeFormat()));
            	} else {
	        		txtDate.setText(DateUtil.format(part.getPickupDate() * 1000L, ClientConfig.getInstance().getShortDateFormat()));
            	}
        		txtDate.setTextColor(colors);
            }
            if (txtTo != null) {
            	// A null or empty address falls back to the not-available text.
            	txtTo.setText(part.getAddress()!=null && part.getAddress().length()>0 ? part.getAddress() : getContext().getString(R.string.value_na));
        		txtTo.setTextColor(colors);
            }
            if (imgNote != null) {
            	// INVISIBLE keeps the icon's space in the layout, unlike GONE, when the booking
            	// has no instructions.
            	imgNote.setVisibility(part.getDriverInstructions()!=null && part.getDriverInstructions().length()>0 ? View.VISIBLE : View.INVISIBLE);
            }
        }

        return row;
    }
	
	/**
	 * Looks up what a theme attribute points to in the stored theme and returns that resource id,
	 * or 0 when the attribute is unset. The TypedArray is recycled because it comes from a shared
	 * pool.
	 */
	private int getThemeResourceId(int id) {
		TypedArray a = getContext().obtainStyledAttributes(theme, new int[] {id});
		int attrValue = a.getResourceId(0, 0);
		a.recycle();
		return attrValue;
	}
	
}
