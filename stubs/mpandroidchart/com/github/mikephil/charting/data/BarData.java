// Stand-in for MPAndroidChart's bar data (com.github.mikephil.charting, not served here), as EarningsView builds it.
package com.github.mikephil.charting.data;

import java.util.Arrays;

/**
 * Bar data sets drawn over each other at the same x positions. The bar width is in x units.
 */
public class BarData extends ChartData<BarDataSet> {

	private float mBarWidth = 0.85f;

	public BarData(BarDataSet... dataSets) {
		super(Arrays.asList(dataSets));
	}

	public float getBarWidth() {
		return mBarWidth;
	}

	public void setBarWidth(float barWidth) {
		mBarWidth = barWidth;
	}

	public void setDrawValues(boolean enabled) {
		for (BarDataSet dataSet : mDataSets) {
			dataSet.setDrawValues(enabled);
		}
	}
}
