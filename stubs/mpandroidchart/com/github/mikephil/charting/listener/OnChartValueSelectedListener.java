// Stand-in for MPAndroidChart's selection listener (com.github.mikephil.charting, not served here), as EarningsView implements it.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Told when a touch selects an entry of a chart, or selects nothing.
 */
public interface OnChartValueSelectedListener {

	void onValueSelected(Entry e, Highlight h);

	void onNothingSelected();
}
