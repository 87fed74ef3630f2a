// Stand-in for MPAndroidChart's bar renderer (com.github.mikephil.charting, not served here), written for BarChart and
// the project's CustomBarChartRenderer.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws every bar of every data set, in data set order, from the zero line to the entry's value
 * scaled by the animator's Y phase.
 */
public class BarChartRenderer {

	protected final BarChart mChart;
	protected final ChartAnimator mAnimator;
	protected final ViewPortHandler mViewPortHandler;
	protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BarChartRenderer(BarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
		mChart = chart;
		mAnimator = animator;
		mViewPortHandler = viewPortHandler;
		mRenderPaint.setStyle(Paint.Style.FILL);
	}

	public void drawData(Canvas c) {
		BarData data = mChart.getData();
		if (data == null)
			return;
		for (int i = 0; i < data.getDataSetCount(); i++) {
			drawDataSet(c, data, data.getDataSetByIndex(i));
		}
	}

	protected void drawDataSet(Canvas c, BarData data, BarDataSet dataSet) {
		Transformer transformer = mChart.getTransformer(YAxis.AxisDependency.LEFT);
		float halfWidth = data.getBarWidth() / 2f;
		float bottom = Math.min(mViewPortHandler.contentBottom(), transformer.getPixelY(0f));
		for (int j = 0; j < dataSet.getEntryCount(); j++) {
			BarEntry entry = dataSet.getEntryForIndex(j);
			mRenderPaint.setColor(getBarColor(dataSet, j, entry));
			float top = transformer.getPixelY(entry.getY() * mAnimator.getPhaseY());
			c.drawRect(transformer.getPixelX(entry.getX() - halfWidth), Math.min(top, bottom),
					transformer.getPixelX(entry.getX() + halfWidth), Math.max(top, bottom), mRenderPaint);
		}
	}

	/** The colour of one bar: the data set's colour for its index. */
	protected int getBarColor(BarDataSet dataSet, int index, BarEntry entry) {
		return dataSet.getColor(index);
	}
}
