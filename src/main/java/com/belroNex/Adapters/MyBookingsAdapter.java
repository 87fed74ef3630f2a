/*
 * Builds the rows of the driver's own bookings. Each row shows a destination text made from the
 * zone title and data address, an optional distance label and a note icon that appears when the
 * booking carries driver instructions. Views are recycled, and every field is rewritten for each
 * position so no stale values remain.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Request;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Views.belroNexBaseView;

public class MyBookingsAdapter extends ArrayAdapter<Request>
{    
    public MyBookingsAdapter(Context context, int resource) 
    {
        super(context, resource);        
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.bookings_mybookings_row, null);
            belroNexBaseView.setFontRecursive(convertView, belroNexDriverPreference.getInstance(getContext()).getFont());
        }

        Request myBooking = getItem(position);
        
        if (myBooking != null)
        {            
            final TextView myBookingToLabel = (TextView) convertView.findViewById(R.id.bookings_mybookings_to_label); 
            final TextView myBookingTo = (TextView) convertView.findViewById(R.id.bookings_mybookings_to);
            final TextView myBookingTotal = (TextView) convertView.findViewById(R.id.bookings_mybookings_km);
            final ImageView myBookingNote = (ImageView) convertView.findViewById(R.id.bookings_mybookings_note);

            if(myBookingTo != null)
            {
                String address = "";
                
                // The destination joins the non-empty parts with a newline: zone "Airport" and
                // address "1 High St" give "Airport\n1 High St", and if both are empty the
                // not-available string is shown.
                if(myBooking.getZone() != null && myBooking.getZone().getTitle() != null && myBooking.getZone().getTitle().length() > 0)
                    address = myBooking.getZone().getTitle();
                
                if(myBooking.getData() != null && myBooking.getData().getAddress() != null&& myBooking.getData().getAddress().length() > 0)
                {
                    if(address.length() > 0)
                        address += "\n";
                    
                    address += myBooking.getData().getAddress();
                }
                
                myBookingTo.setText(address.length() == 0 ? getContext().getString(R.string.value_na): address);            
            }
            
            // A zero distance hides the label with GONE so it takes no space; otherwise the value
            // is converted through ClientConfig's distance unit and shown with the unit name.
            if(myBooking.getDistance()!= 0)
            {
                myBookingTotal.setVisibility(View.VISIBLE);
                myBookingTotal.setText(String.format(getContext().getString(R.string.bookings_mybookings_km),
                                                     ClientConfig.getInstance().getDistanceUnit(myBooking.getDistance()),
                                                     ClientConfig.getInstance().getDistanceUnits()));                
            }
            else
                myBookingTotal.setVisibility(View.GONE);      
            
            // The note icon shows only for non-empty driver instructions; INVISIBLE keeps its
            // space so the row layout does not shift.
            if(myBookingNote != null)
            {
                myBookingNote.setVisibility((myBooking.getData() != null &&
                                             myBooking.getData().getDriverInstructions() != null &&
                                             myBooking.getData().getDriverInstructions().length() > 0 ? View.VISIBLE : View.INVISIBLE));
            }
        }
        
        return convertView;
    }
    
}
