// Stand-in for MPAndroidChart's pie data (com.github.mikephil.charting, not served here), as EarningsView builds it.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.Collections;

/**
 * The one data set of a pie.
 */
public class PieData extends ChartData<PieDataSet> {

	private ValueFormatter mValueFormatter;
	private float mValueTextSize;

	public PieData(PieDataSet dataSet) {
		super(Collections.singletonList(dataSet));
	}

	public PieDataSet getDataSet() {
		return mDataSets.get(0);
	}

	public void setValueFormatter(ValueFormatter formatter) {
		mValueFormatter = formatter;
	}

	public void setValueTextSize(float size) {
		mValueTextSize = size;
	}
}
