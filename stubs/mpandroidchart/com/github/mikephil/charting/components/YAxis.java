// Stand-in for MPAndroidChart's y axis (com.github.mikephil.charting, not served here), as EarningsView sets it up.
package com.github.mikephil.charting.components;

import android.content.res.Resources;
import android.graphics.Color;

/**
 * The value scale beside a bar chart, drawn as labels with grid lines across the chart.
 */
public class YAxis extends ComponentBase {

	public enum AxisDependency {
		LEFT
	}

	private boolean mCustomAxisMinimum;
	private float mAxisMinimum;
	private boolean mDrawAxisLine = true;
	private boolean mDrawTopYLabelEntry = true;
	private boolean mDrawZeroLine;
	private int mGridColor = Color.GRAY;
	private float mGridLineWidth = Resources.getSystem().getDisplayMetrics().density;

	public void setAxisMinimum(float minimum) {
		mCustomAxisMinimum = true;
		mAxisMinimum = minimum;
	}

	public boolean isAxisMinimumCustom() {
		return mCustomAxisMinimum;
	}

	public float getAxisMinimum() {
		return mAxisMinimum;
	}

	public void setDrawAxisLine(boolean enabled) {
		mDrawAxisLine = enabled;
	}

	public void setDrawTopYLabelEntry(boolean enabled) {
		mDrawTopYLabelEntry = enabled;
	}

	public void setDrawZeroLine(boolean enabled) {
		mDrawZeroLine = enabled;
	}

	public void setGridColor(int color) {
		mGridColor = color;
	}

	public int getGridColor() {
		return mGridColor;
	}

	/** Width in dp. */
	public void setGridLineWidth(float width) {
		mGridLineWidth = width * Resources.getSystem().getDisplayMetrics().density;
	}

	public float getGridLineWidth() {
		return mGridLineWidth;
	}
}
