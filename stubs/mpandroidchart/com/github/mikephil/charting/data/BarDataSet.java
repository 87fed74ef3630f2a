// Stand-in for MPAndroidChart's bar data set (com.github.mikephil.charting, not served here), as EarningsView builds it.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

	public BarDataSet(List<BarEntry> entries, String label) {
		super(entries, label);
	}
}
