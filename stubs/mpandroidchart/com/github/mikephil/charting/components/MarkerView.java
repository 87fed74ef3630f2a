// Stand-in for MPAndroidChart's marker (com.github.mikephil.charting, not served here): the view drawn over a selected entry.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * A view a chart draws above the selected entry, centred on it and kept inside the chart.
 * Subclasses add their child views and fill them in refreshContent.
 */
public class MarkerView extends FrameLayout {

	private Chart<?> mChart;

	public MarkerView(Context context) {
		super(context);
	}

	public void setChartView(Chart<?> chart) {
		mChart = chart;
	}

	/** Called with the selected entry before each draw. */
	public void refreshContent(Entry e, Highlight highlight) {
	}

	/** Draws the marker with its bottom centre at posX, posY. */
	public void draw(Canvas canvas, float posX, float posY) {
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());

		float x = posX - getWidth() / 2f;
		float y = posY - getHeight();
		if (mChart != null)
			x = Math.max(0, Math.min(x, mChart.getWidth() - getWidth()));
		y = Math.max(0, y);

		int saved = canvas.save();
		canvas.translate(x, y);
		draw(canvas);
		canvas.restoreToCount(saved);
	}
}
