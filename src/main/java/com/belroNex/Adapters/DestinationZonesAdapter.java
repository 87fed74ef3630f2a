/*
 * Wheel adapter for destination zones that gives zones marked as passenger favourites the
 * background colour passed to the constructor.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.widget.TextView;

import com.belroNex.API.Entities.Zone;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class DestinationZonesAdapter extends ArrayWheelAdapter<Zone> {

	private final int mSelectedColor;
	
	public DestinationZonesAdapter(Context context, Zone[] items, int selectedColor) {
		super(context, items);
		mSelectedColor = selectedColor;
	}

	@Override
	protected void configureTextView(int index, TextView view) {
		super.configureTextView(index, view);
		
		Zone[] items = getItems();
		// With a null array, an index past the end or a null entry, the base styling is left as it
		// is.
		if (items == null || index >= items.length) {
			return;
		}
		Zone item = items[index];
		if (item == null) {
			return;
		}
		
		if (item.isPassengerFavorite()) {
			view.setBackgroundColor(mSelectedColor);
		} else {
			// Non-favourites are set back to transparent, so a text view that last showed a
			// favourite loses its highlight.
			view.setBackgroundColor(view.getResources().getColor(android.R.color.transparent));
		}
	}

}
