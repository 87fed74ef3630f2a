package com.belroNex.View.chart;

import com.belroNex.API.Entities.EarningItem;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * X labels of the earnings chart. A bar's x value is its index in the items array, so the label
 * at x is the label of the item at that index; there is none for an index outside the array or a
 * null item.
 */
public class CustomValueFormatter extends ValueFormatter {

	private final EarningItem[] mItems;

	public CustomValueFormatter(EarningItem[] items) {
		mItems = items;
	}

	@Override
	public String getFormattedValue(float value) {
		int index = (int) value;
		if (mItems == null || index < 0 || index >= mItems.length || mItems[index] == null || mItems[index].getLabel() == null)
			return "";
		return mItems[index].getLabel();
	}
}
