/*
 * Array adapter for a grid of option tiles that picks one of four row layouts from each item's
 * column and row position. getItemViewType and getView use the same case split, which keeps
 * recycled views matched to their layout. Each tile shows the item's text with its image above it.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.View.Data.OptionItem;
import com.belroNex.Views.belroNexBaseView;

public class ActiveBookingOptionsAdapter extends ArrayAdapter<OptionItem> {

    private int mColumns;

    public ActiveBookingOptionsAdapter(Context context, int textViewResourceId, int columns) {
        super(context, textViewResourceId);
        mColumns = columns;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row count is the ceiling of count over columns: 7 items in 3 columns give 2 + 1
            // = 3 rows, so position 2 is a last-column tile and position 6 a bottom-row tile.
            // mColumns must be above zero, or these divisions throw.
            int rows = (getCount() / mColumns) + (getCount() % mColumns != 0 ? 1 : 0);
            int id;
            if (position % mColumns == mColumns - 1) {
                if (position == getCount() - 1) {//bottom right
                    id = R.layout.home_options_row;
                } else {//Right
                    id = R.layout.home_options_row_bottom;
                }
            } else {
                if (position / mColumns == rows - 1) {//Bottom
                    id = R.layout.home_options_row_right;
                } else {
                    id = R.layout.home_options_row_right_bottom;
                }
            }
            // The layout is chosen only when inflating; a recycled view keeps its layout, which
            // matches only because getItemViewType splits positions the same way.
            convertView = vi.inflate(id, null);
            belroNexBaseView.setFontRecursive(convertView, belroNexDriverPreference.getInstance(getContext()).getFont());
        }

        OptionItem o = getItem(position);

        if (o != null) {
            TextView es = (TextView) convertView.findViewById(R.id.home_options_row);
            if (es != null) {
                es.setText(o.getText());
                es.setCompoundDrawablesWithIntrinsicBounds(0, o.getImage(), 0, 0);
            }
        }
        return convertView;
    }


    @Override
    public int getItemViewType(int position) {
        int rows = (getCount() / mColumns) + (getCount() % mColumns != 0 ? 1 : 0);
        // Type 0 is the last item when it falls in the last column, 1 any other last-column item,
        // 2 a bottom-row item outside the last column, and 3 the rest.
        if (position % mColumns == mColumns - 1) {//Right
            if (position == getCount() - 1) {
                return 0;
            } else {
                return 1;
            }
        } else {
            if (position / mColumns == rows - 1) {
                return 2;
            } else {
                return 3;
            }
        }
    }

    public void setColumns(int columns) {
        mColumns = columns;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }
}
