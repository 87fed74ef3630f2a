// Stand-in for MPAndroidChart's selection (com.github.mikephil.charting, not served here): which entry of which data set is selected.
package com.github.mikephil.charting.highlight;

public class Highlight {

	private final int mDataSetIndex;
	private final int mEntryIndex;

	public Highlight(int dataSetIndex, int entryIndex) {
		mDataSetIndex = dataSetIndex;
		mEntryIndex = entryIndex;
	}

	public int getDataSetIndex() {
		return mDataSetIndex;
	}

	public int getEntryIndex() {
		return mEntryIndex;
	}
}
