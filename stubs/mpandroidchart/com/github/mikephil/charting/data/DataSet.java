// Stand-in for MPAndroidChart's data set (com.github.mikephil.charting, not served here): labelled entries and their colours.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries with a label and colours; entry i is drawn with colour i, the colours repeating.
 */
public class DataSet<T extends Entry> {

	private final List<T> mEntries;
	private final String mLabel;
	private final List<Integer> mColors = new ArrayList<Integer>();
	private boolean mDrawIcons = true;
	private boolean mDrawValues = true;

	public DataSet(List<T> entries, String label) {
		mEntries = entries == null ? new ArrayList<T>() : entries;
		mLabel = label;
		mColors.add(Color.GRAY);
	}

	public int getEntryCount() {
		return mEntries.size();
	}

	public T getEntryForIndex(int index) {
		return mEntries.get(index);
	}

	public void setColors(int... colors) {
		mColors.clear();
		for (int color : colors) {
			mColors.add(color);
		}
	}

	public void setColors(List<Integer> colors) {
		mColors.clear();
		mColors.addAll(colors);
	}

	public int getColor(int index) {
		return mColors.get(index % mColors.size());
	}

	public void setDrawIcons(boolean enabled) {
		mDrawIcons = enabled;
	}

	public void setDrawValues(boolean enabled) {
		mDrawValues = enabled;
	}
}
