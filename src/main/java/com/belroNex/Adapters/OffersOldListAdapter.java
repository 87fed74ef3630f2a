/*
 * Shows earlier offers as rows with the zone title and two distances. The first distance comes
 * from the offer itself and the second from its booking. Each is divided by 1000 and shown to two
 * decimals, or the not-available string when it is not positive.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroNex.API.Entities.Offer;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Views.belroNexBaseView;

public class OffersOldListAdapter extends ArrayAdapter<Offer>
{    
    public OffersOldListAdapter(Context context, int resource) 
    {
        super(context, resource);        
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.offers_old_row, null);
            belroNexBaseView.setFontRecursive(convertView, belroNexDriverPreference.getInstance(getContext()).getFont());
        }

        Offer offerOld = getItem(position);
        
        if (offerOld != null)
        {            
            final TextView offerOldZone = (TextView) convertView.findViewById(R.id.offers_old_zone);
            final TextView offerOldDistance1 = (TextView) convertView.findViewById(R.id.offers_old_distance1);
            final TextView offerOldDistance2 = (TextView) convertView.findViewById(R.id.offers_old_distance2);

            // The not-available text first serves as the zone-title fallback, and the variable is
            // then reused for each distance.
            String offerValue = getContext().getString(R.string.value_na);
            
            if(offerOldZone != null)
            {
                offerOldZone.setText((offerOld != null && offerOld.getZone() != null && offerOld.getZone().getTitle() != null  ? offerOld.getZone().getTitle() : offerValue));
            }
            
            if(offerOldDistance1 != null)
            {                
                 // For example a distance of 2350 is shown as "2.35"; the format uses the default
                 // locale, so the decimal separator can be a comma.
                 offerValue = offerOld.getDistance() > 0 ? String.format("%.2f", (double) offerOld.getDistance() / 1000) : getContext().getString(R.string.value_na);

                offerOldDistance1.setText(offerValue);
            }
            
            if(offerOldDistance2 != null)
            {
                // Same conversion applied to the distance of the offer's booking.
                offerValue = offerOld.getBooking().getDistance() > 0 ? String.format("%.2f", (double) offerOld.getBooking().getDistance() / 1000) : getContext().getString(R.string.value_na);
                
                offerOldDistance2.setText(offerValue);
            }
        }
        
        return convertView;
    }
    
}
