/*
 * Shows one row per booking request, with the request's zone title and its count. Recycled rows
 * are reused as they are, and only new rows are inflated and given the user's font.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroNex.API.Entities.Request;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Views.belroNexBaseView;

public class MorningBookingsAdapter extends ArrayAdapter<Request>
{    
    public MorningBookingsAdapter(Context context, int resource) 
    {
        super(context, resource);        
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated with no parent, and the user's font is applied once per new row.
            convertView = inflater.inflate(R.layout.bookings_morning_row, null);
            belroNexBaseView.setFontRecursive(convertView, belroNexDriverPreference.getInstance(getContext()).getFont());
        }

        Request bookingMorning = getItem(position);
        
        if (bookingMorning != null)
        {            
            TextView bookingMorningZone = (TextView) convertView.findViewById(R.id.bookings_morning_zone);
            TextView bookingMorningBookings = (TextView) convertView.findViewById(R.id.bookings_morning_bookings);

            if(bookingMorningZone != null)
            {
                // The text is always set, empty when the zone is missing, so a recycled row never
                // keeps another request's zone title.
                bookingMorningZone.setText((bookingMorning != null && bookingMorning.getZone() != null) ? bookingMorning.getZone().getTitle() : "");
            }
            
            if(bookingMorningBookings != null)
            {
                // The count is shown as a plain decimal integer, for example 4 gives "4".
                bookingMorningBookings.setText(bookingMorning != null ? Integer.toString(bookingMorning.getCount()) : "");                
            }
        }
        
        return convertView;
    }
    
}
