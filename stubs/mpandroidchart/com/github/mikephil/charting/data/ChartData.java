// Stand-in for MPAndroidChart's chart data (com.github.mikephil.charting, not served here): the data sets a chart shows.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class ChartData<T extends DataSet<? extends Entry>> {

	protected final List<T> mDataSets;
	private int mValueTextColor = Color.BLACK;

	public ChartData(List<T> dataSets) {
		mDataSets = dataSets;
	}

	public int getDataSetCount() {
		return mDataSets.size();
	}

	public T getDataSetByIndex(int index) {
		return mDataSets.get(index);
	}

	/**
	 * The entry a highlight points at, or null when the data has no such entry.
	 */
	public Entry getEntryForHighlight(Highlight highlight) {
		if (highlight.getDataSetIndex() >= mDataSets.size())
			return null;
		T dataSet = mDataSets.get(highlight.getDataSetIndex());
		if (highlight.getEntryIndex() >= dataSet.getEntryCount())
			return null;
		return dataSet.getEntryForIndex(highlight.getEntryIndex());
	}

	public void setValueTextColor(int color) {
		mValueTextColor = color;
	}
}
