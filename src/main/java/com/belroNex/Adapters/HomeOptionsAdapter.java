/*
 * Fills a grid of home option tiles, choosing one of four row layouts from each tile's position in
 * the grid. getViewTypeCount and getItemViewType make the list recycle only views of the same
 * layout, so reusing convertView in getView never mixes layouts. Disabled items are drawn disabled
 * and are also reported as not clickable.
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

/**
 * A custom ArrayAdapter used by options screen to display the grid
 *
 */
public class HomeOptionsAdapter extends ArrayAdapter<OptionItem> {

	/**
	 * Columns per grid row. It must be nonzero, because getItemViewType divides by it.
	 */
	int mColumns;
	
	public HomeOptionsAdapter(Context context, int textViewResourceId, int columns) {
		super(context, textViewResourceId);
		mColumns = columns;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		// Only types 0 to 3 reach this switch, since getItemViewType returns nothing else.
		int id = -1;
		switch (viewType) {
			case 0:
				id = R.layout.home_options_row;
				break;
			case 1:
				id = R.layout.home_options_row_bottom;
				break;
			case 2:
				id = R.layout.home_options_row_right;
				break;
			case 3:
				id = R.layout.home_options_row_right_bottom;
				break;
		}
		
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(id, null);
			//Set font
			belroNexBaseView.setFontRecursive(row, belroNexDriverPreference.getInstance(getContext()).getFont());
		}

		OptionItem item = this.getItem(position);
    	if (item != null) {
            TextView tv = (TextView) row.findViewById(R.id.home_options_row);
            if (tv != null) {
        		tv.setEnabled(item.getEnabled());
            	// A text id of 0 or less leaves the text the layout, or a recycled tile, already
            	// had.
            	if (item.getText() > 0) {
            		tv.setText(item.getText());
            	}
            	// Places the item's image above the text.
            	tv.setCompoundDrawablesWithIntrinsicBounds(0, item.getImage(), 0, 0);
            }
        }

        return row;
    }

	@Override
	public int getItemViewType(int position) {
		// The row count is the item count divided by the column count, rounded up. With 3 columns
		// and 7 items there are 3 rows. Position 2 is in the last column and is not the final
		// item, giving type 1. Position 6 is in the last row but not the last column, giving 2.
		// Position 0 gives 3, and type 0 needs the final item to sit in the last column.
		int rows = getCount() / mColumns + (getCount() % mColumns !=0 ? 1 : 0);
		if (position % mColumns == mColumns-1) {
			return position == getCount()-1 ? 0 : 1;
		}
		return ((position / mColumns) == rows-1) ? 2 : 3;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each position.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
    	OptionItem item = getItem(position);
		if (item != null) {
			return item.getEnabled();
		}
	    return false;
	}
	
	@Override
	public int getViewTypeCount() {
		return 4;
	}
	
}
