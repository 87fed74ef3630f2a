// Stand-in for MPAndroidChart's x axis (com.github.mikephil.charting, not served here), as EarningsView sets it up.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * The labels under a bar chart. The chart sets mAxisMinimum and mAxisMaximum to its x range
 * before drawing.
 */
public class XAxis extends ComponentBase {

	public enum XAxisPosition {
		BOTTOM
	}

	public float mAxisMinimum;
	public float mAxisMaximum;

	private boolean mDrawAxisLine = true;
	private boolean mDrawGridLines = true;
	private boolean mDrawLabels = true;
	private XAxisPosition mPosition = XAxisPosition.BOTTOM;
	private int mLabelCount = 6;
	private ValueFormatter mValueFormatter;

	public void setDrawAxisLine(boolean enabled) {
		mDrawAxisLine = enabled;
	}

	public void setDrawGridLines(boolean enabled) {
		mDrawGridLines = enabled;
	}

	public void setDrawLabels(boolean enabled) {
		mDrawLabels = enabled;
	}

	public boolean isDrawLabelsEnabled() {
		return mDrawLabels;
	}

	public void setPosition(XAxisPosition position) {
		mPosition = position;
	}

	public void setLabelCount(int count) {
		mLabelCount = count;
	}

	public int getLabelCount() {
		return mLabelCount;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		mValueFormatter = formatter;
	}

	public ValueFormatter getValueFormatter() {
		return mValueFormatter;
	}
}
