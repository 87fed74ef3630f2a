/*
 * Lists zones with their bid counts for offers. Rows for zones with no bids use the theme's
 * disabled label colour. A zone with a non-zero group colour paints the row background in that
 * colour and switches the text to black or white for contrast. The constructor captures the theme
 * once, and getThemeResourceId resolves colour attributes against it.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroNex.API.Entities.Zone;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ThemeManager;
import com.belroNex.Views.belroNexBaseView;

public class OffersListAdapter extends ArrayAdapter<Zone>
{    
    /**
     * Theme style id captured at construction and used for every colour lookup in getView.
     */
    private int theme = 0;
    
    public OffersListAdapter(Context context, int resource) 
    {
        super(context, resource);
        
        theme = ThemeManager.getInstance().getTheme(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.offers_row, null);
            belroNexBaseView.setFontRecursive(convertView, belroNexDriverPreference.getInstance(getContext()).getFont());
        }

        Zone zone = getItem(position);
        
        if (zone != null)
        {            
            final TextView offerZone = (TextView) convertView.findViewById(R.id.offers_zone);
            final TextView offerBids = (TextView) convertView.findViewById(R.id.offers_bids);

            if(offerZone != null)
            {
                offerZone.setText((zone != null && zone.getTitle() != null  ? zone.getTitle() : getContext().getString(R.string.value_na)));
                // A zone with zero bids gets the disabled label colour state list, and any other
                // count gets the normal one.
                offerZone.setTextColor(getContext().getResources().getColorStateList(getThemeResourceId((zone.getBids() == 0 ? R.attr.list_row_disabled_label : R.attr.list_row_label), theme)));
            }
            
            if(offerBids != null)
            {                
                String offerValue = getContext().getString(R.string.value_na);
                
                // The bid text becomes for example "3 (A)" for 3 bids in group "A", "3" with no
                // group, and the not-available string when there are no bids.
                if(zone.getBids() > 0)
                {
                    if(zone.getGroup() != null && zone.getGroup().length() > 0)
                        offerValue = String.format("%d (%s)", zone.getBids(), zone.getGroup());
                    else
                        offerValue = String.format("%d", zone.getBids());
                }
                
                offerBids.setText(offerValue);
                offerBids.setTextColor(getContext().getResources().getColorStateList(getThemeResourceId((zone.getBids() == 0 ? R.attr.list_row_disabled_label : R.attr.list_row_label), theme)));
            }
            
            // A group colour overrides both the theme text colours set above and the row
            // background.
            if(zone.getGroupColour() != 0)
            {
                convertView.setBackgroundColor(zone.getGroupColour());

                int textColor = getTextGroupColour(zone.getGroupColour());
                
                offerZone.setTextColor(textColor);
                offerBids.setTextColor(textColor);
            }
                
        }
        
        return convertView;
    }
    
    // Black text on light backgrounds, white text on dark ones
    private static int getTextGroupColour(int bgGroupColour)
    {      
        int textColour = 255;
        
        if((1 - (0.299 * (double)Color.red(bgGroupColour) + 0.587 * (double)Color.green(bgGroupColour) + 0.114 * (double)Color.blue(bgGroupColour))/255) < 0.5)
            textColour = 0;
        
        return Color.rgb(textColour, textColour, textColour);
    }
    
    /**
     * Returns the resource id that the theme attribute points to, or 0 when unset, and recycles
     * the TypedArray.
     */
    private int getThemeResourceId(int attr, int themeId)
    {                        
        int []attrs = {attr};
        TypedArray ta = getContext().obtainStyledAttributes(themeId, attrs);
        int resId = ta.getResourceId(0, 0);        
        ta.recycle();

        return resId;
    }    
}
