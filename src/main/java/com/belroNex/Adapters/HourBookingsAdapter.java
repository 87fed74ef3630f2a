/*
 * Fills each booking row with up to seven fields. A field is shown only when the client config's
 * bookings-screen set includes it and the booking has the data it needs. The fields sit in four
 * boxes: main (zone, time), extras (vehicle type, attribute extras, distance), pickup and
 * destination. Every text is cleared and every box starts hidden, then a box becomes visible as
 * soon as one of its fields is filled, so recycled rows keep nothing from an earlier booking.
 * getDate formats the pickup time for the time field.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Request;
import com.belroNex.API.Entities.enums.BookingsVisibility;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Views.belroNexBaseView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HourBookingsAdapter extends ArrayAdapter<Request> {

	/**
	 * Label prefixes are read from resources once and prepended to the vehicle type and the extras
	 * text.
	 */
	private String mVehicleTypeLabel;
	private final String mExtraLabel;

	public HourBookingsAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mVehicleTypeLabel = context.getString(R.string.bookings_hour_vehicletype);
		mExtraLabel = context.getString(R.string.bookings_hour_extras);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.bookings_hour_row, null);
			//Set font
			belroNexBaseView.setFontRecursive(row, belroNexDriverPreference.getInstance(getContext()).getFont());
		}

		Request part = this.getItem(position);
    	if (part != null) {
            TextView txtZone = (TextView) row.findViewById(R.id.bookings_hour_zone);
            TextView txtMinutes = (TextView) row.findViewById(R.id.bookings_hour_minutes);
            TextView txtKmTo = (TextView) row.findViewById(R.id.bookings_hour_kmto);

            TextView txtVehicleType = (TextView) row.findViewById(R.id.bookings_hour_vehicletype);
            TextView txtAttributeExtras = (TextView) row.findViewById(R.id.bookings_hour_attributeextras);

            TextView txtPickup = (TextView) row.findViewById(R.id.bookings_hour_pickup);
            TextView txtDestination = (TextView) row.findViewById(R.id.bookings_hour_destination);

            ViewGroup vgMain = (ViewGroup) row.findViewById(R.id.bookings_hour_main_box);
            ViewGroup vgExtras = (ViewGroup) row.findViewById(R.id.bookings_hour_extras_box);
            ViewGroup vgPickup = (ViewGroup) row.findViewById(R.id.bookings_hour_pickup_box);
            ViewGroup vgDestination = (ViewGroup) row.findViewById(R.id.bookings_hour_destination_box);
            
            // Clearing every text first matters because rows are recycled and not every field is
            // written below.
            if (txtZone != null) {
            	txtZone.setText("");
            }
            if (txtMinutes != null) {
            	txtMinutes.setText("");
            }
            if (txtKmTo != null) {
            	txtKmTo.setText("");
            }
            if (txtVehicleType != null) {
            	txtVehicleType.setText("");
            }
            if (txtAttributeExtras != null) {
            	txtAttributeExtras.setText("");
            }
            if (txtPickup != null) {
            	txtPickup.setText("");
            }
            if (txtDestination != null) {
            	txtDestination.setText("");
            }
            
            // A box whose fields all stay unfilled remains GONE and takes no space in the row.
            int visibilityMain = View.GONE;
            int visibilityExtras = View.GONE;
            int visibilityPickup = View.GONE;
            int visibilityDestination = View.GONE;
            
            if (txtZone != null) {
	            if (ClientConfig.getInstance().getBookingsScreen().contains(BookingsVisibility.PickupZone)) {
	            	visibilityMain = View.VISIBLE;
	            	// Shows the zone title, or the not-available text when the zone or its title
	            	// is missing, followed by the booking's info string.
	            	txtZone.setText((part.getZone() != null && part.getZone().getTitle() != null ? part.getZone().getTitle() : getContext().getString(R.string.value_na))+part.getInfo(getContext()));
	            }
            }
            if (txtMinutes != null) {
	            if (ClientConfig.getInstance().getBookingsScreen().contains(BookingsVisibility.Time)) {
	            	visibilityMain = View.VISIBLE;
	            	txtMinutes.setText(getDate(part.getPickupDate()));
	            }
            }
            // The main box shows if either the zone or the time was filled.
            vgMain.setVisibility(visibilityMain);

            if (txtVehicleType != null) {
            	if (part.getVehicleType() != null && part.getVehicleType().length()>0 && ClientConfig.getInstance().getBookingsScreen().contains(BookingsVisibility.VehicleType)) {
	            	visibilityExtras = View.VISIBLE;
	            	// A taxi count is added only above one: 2 taxis appends "x2", while 1 taxi
	            	// appends nothing.
	            	txtVehicleType.setText(mVehicleTypeLabel+part.getVehicleType()+((part.getTaxis() > 1) ? "x"+Integer.toString(part.getTaxis()) : ""));
            	}
            }
            if (txtAttributeExtras != null) {
            	if (part.getAttributeExtras() != null && part.getAttributeExtras().length()>0 && ClientConfig.getInstance().getBookingsScreen().contains(BookingsVisibility.AttributesExtras)) {
	            	visibilityExtras = View.VISIBLE;
	            	txtAttributeExtras.setText(mExtraLabel+part.getAttributeExtras());
            	}
            }
            if (txtKmTo != null) {
	            if (ClientConfig.getInstance().getBookingsScreen().contains(BookingsVisibility.Distance)) {
	            	visibilityExtras = View.VISIBLE;
	            	// The first format argument is what the config returns for the booking's
	            	// relative position; the second is the configured unit name.
	            	txtKmTo.setText(String
	            			.format(getContext()
	            			.getString(R.string.bookings_hour_kmto),
	            			ClientConfig.getInstance().getDistanceUnit(part.getRelativePosition()),
	            			ClientConfig.getInstance().getDistanceUnits()));
	            }
            }
            // The extras box shows if vehicle type, attribute extras or distance was filled.
            // Distance is filled whenever its flag is set, with no data check.
            vgExtras.setVisibility(visibilityExtras);

            if (txtPickup != null) {
	            // Pickup needs the booking data and its address as well as the config flag. An
	            // empty but non-null address still makes the box visible.
	            if (part.getData() != null && part.getData().getAddress() != null && ClientConfig.getInstance().getBookingsScreen().contains(BookingsVisibility.PickupAddress)) {
	            	visibilityPickup = View.VISIBLE;
	            	txtPickup.setText(part.getData().getAddress());
	            }
            }
            vgPickup.setVisibility(visibilityPickup);

            if (txtDestination != null) {
	            // Destination follows the same rule, using the destination string from the booking
	            // data.
	            if (part.getData() != null && part.getData().getDestination() != null && ClientConfig.getInstance().getBookingsScreen().contains(BookingsVisibility.DestinationAddress)) {
	            	visibilityDestination = View.VISIBLE;
	            	txtDestination.setText(part.getData().getDestination());
	            }
			}
			vgDestination.setVisibility(visibilityDestination);
        }

        return row;
    }

    /**
     * Formats a time given in seconds as 24-hour HH:mm in the default locale, widening the seconds
     * to long before the multiply. When day, month and year match today, only the time is
     * returned. For any other day, a comma and the tomorrow string are appended.
     */
    private String getDate(int seconds) {
    	Calendar c = Calendar.getInstance();
    	c.setTimeInMillis(seconds * 1000L);
    	Calendar c1 = Calendar.getInstance();

    	SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
    	if (c.get(Calendar.DATE) == c1.get(Calendar.DATE) && 
			c.get(Calendar.MONTH) == c1.get(Calendar.MONTH) &&
			c.get(Calendar.YEAR) == c1.get(Calendar.YEAR)) {
    		return sdfTime.format(c.getTime());
    	} else {
    		return sdfTime.format(c.getTime())+", "+getContext().getResources().getString(R.string.tomorrow);
    	}
    }
    
}
