package com.belroNex.View.chart;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Colours the earnings bars by what they show rather than by their index: an accepted bar takes
 * the data set's first colour and a rejected bar its second, the same order as the totals pie.
 */
public class CustomBarChartRenderer extends BarChartRenderer {

	public CustomBarChartRenderer(BarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
		super(chart, animator, viewPortHandler);
	}

	@Override
	protected int getBarColor(BarDataSet dataSet, int index, BarEntry entry) {
		if (!(entry.getData() instanceof BarItem))
			return super.getBarColor(dataSet, index, entry);
		return dataSet.getColor(((BarItem) entry.getData()).Accepted ? 0 : 1);
	}
}
