/*
 * Renders one list row per message, showing its text and creation time, with the icon, colour and
 * weight chosen by the message's read flag. The constructor captures the current theme id once.
 * Each getView call resolves the theme attributes it needs through getThemeResourceId against that
 * stored theme. A recycled row skips inflation and font setup and only has its contents rewritten.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroNex.API.Entities.Message;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ThemeManager;
import com.belroNex.Views.belroNexBaseView;

import java.util.Calendar;

public class MessagesAdapter extends ArrayAdapter<Message>
{
    /**
     * Theme style id read once at construction; a theme change after that is not seen by this
     * adapter instance.
     */
    private int theme = 0;
    
    public MessagesAdapter(Context context, int resource) 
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
            // Inflating with a null root means the row's root layout parameters from the XML are
            // not applied.
            convertView = inflater.inflate(R.layout.messages_row, null);
            // The user's font is applied only to freshly inflated rows; recycled rows already
            // carry it.
            belroNexBaseView.setFontRecursive(convertView, belroNexDriverPreference.getInstance(getContext()).getFont());
        }

        Message message = getItem(position);
        
        if (message != null)
        {            
            TextView messageRead = (TextView) convertView.findViewById(R.id.messages_read);
            TextView messageFrom = (TextView) convertView.findViewById(R.id.messages_from);
            TextView messageTime = (TextView) convertView.findViewById(R.id.messages_time);

            if(messageRead != null)
            {
                // The icon goes in the right-hand drawable slot; if the theme lacks the attribute,
                // getThemeResourceId yields 0, which clears the drawable.
                messageRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, getThemeResourceId((message.getRead() ? R.attr.messages_read : R.attr.messages_unread), theme), 0);
            }
            
            // A single colour, chosen by read state, is shared by the sender and time labels.
            int textColor = getContext().getResources().getColor(getThemeResourceId((message.getRead() ? R.attr.messages_label_read : R.attr.messages_label_unread), theme));
            
            if(messageFrom != null)
            {
                messageFrom.setText(message != null ? message.getMessage() : "");
                messageFrom.setTextColor(textColor);
                // Deriving from the current typeface keeps its family and only switches style:
                // unread messages are bold, read ones normal.
                messageFrom.setTypeface(Typeface.create(messageFrom.getTypeface(), (message.getRead() ? Typeface.NORMAL : Typeface.BOLD)));
            }
            
            if(messageTime != null)
            {                        
                //Time
                Calendar timeCreated = Calendar.getInstance();
                // The created value is in seconds; the long multiplier avoids int overflow, since
                // for example 1,700,000,000 × 1000 exceeds the int range.
                timeCreated.setTimeInMillis(message.getCreated() * 1000L);     
                
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
                java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
                
                String time = "";

                // Messages from today show only the time
                Calendar today = Calendar.getInstance();
                // The day, month and year are compared in the device's default time zone and
                // calendar.
                if(timeCreated.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) &&
                   timeCreated.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                   timeCreated.get(Calendar.YEAR) == today.get(Calendar.YEAR))
                {
                    // Gives for example "@14:05" for today, while older messages get the locale's
                    // date plus time, such as "3/2/2024 14:05".
                    time = "@" + timeFormat.format(timeCreated.getTime());
                }
                else
                {
                    time = dateFormat.format(timeCreated.getTime()) + " " + timeFormat.format(timeCreated.getTime());
                }

                messageTime.setText(time);
                
                messageTime.setTextColor(textColor);
                messageTime.setTypeface(Typeface.create(messageTime.getTypeface(), (message.getRead() ? Typeface.NORMAL : Typeface.BOLD)));
            }
        }
        
        return convertView;
    }
    
    /**
     * Reads one attribute from the given theme style and returns the resource id it points to, or
     * 0 when the attribute is unset; the TypedArray is recycled before returning.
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
