// Stand-in for MPAndroidChart's bar chart (com.github.mikephil.charting, not served here), written from EarningsView's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;

import java.util.Locale;

/**
 * Bars of all data sets drawn over each other at their x positions, with the left axis' labels
 * and grid lines, the x labels below, and the marker over the selected bar. The chart's other
 * settings are kept only.
 */
public class BarChart extends Chart<BarData> {

	private static final int Y_LABELS = 5;

	private final XAxis mXAxis = new XAxis();
	private final YAxis mAxisLeft = new YAxis();
	private final YAxis mAxisRight = new YAxis();
	private final Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
	private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mOffset = 5f * Resources.getSystem().getDisplayMetrics().density;

	private BarChartRenderer mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
	private XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
	private MarkerView mMarker;
	private float mExtraBottomOffset;

	private int mMaxVisibleValueCount = 100;
	private boolean mPinchZoom;
	private boolean mDoubleTapToZoomEnabled = true;
	private boolean mDrawGridBackground;
	private boolean mDrawBorders;
	private boolean mDrawBarShadow;
	private boolean mDrawValueAboveBar = true;
	private boolean mHighlightFullBarEnabled;
	private boolean mFitBars;

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XAxis getXAxis() {
		return mXAxis;
	}

	public YAxis getAxisLeft() {
		return mAxisLeft;
	}

	public YAxis getAxisRight() {
		return mAxisRight;
	}

	public Transformer getTransformer(YAxis.AxisDependency axis) {
		return mLeftAxisTransformer;
	}

	public void setRenderer(BarChartRenderer renderer) {
		mRenderer = renderer;
	}

	public void setXAxisRenderer(XAxisRenderer renderer) {
		mXAxisRenderer = renderer;
	}

	public void setMarker(MarkerView marker) {
		mMarker = marker;
	}

	/** Room in dp kept under the x labels. */
	public void setExtraBottomOffset(float offset) {
		mExtraBottomOffset = offset * Resources.getSystem().getDisplayMetrics().density;
	}

	public void setMaxVisibleValueCount(int count) {
		mMaxVisibleValueCount = count;
	}

	public void setPinchZoom(boolean enabled) {
		mPinchZoom = enabled;
	}

	public void setDoubleTapToZoomEnabled(boolean enabled) {
		mDoubleTapToZoomEnabled = enabled;
	}

	public void setDrawGridBackground(boolean enabled) {
		mDrawGridBackground = enabled;
	}

	public void setDrawBorders(boolean enabled) {
		mDrawBorders = enabled;
	}

	public void setDrawBarShadow(boolean enabled) {
		mDrawBarShadow = enabled;
	}

	public void setDrawValueAboveBar(boolean enabled) {
		mDrawValueAboveBar = enabled;
	}

	public void setHighlightFullBarEnabled(boolean enabled) {
		mHighlightFullBarEnabled = enabled;
	}

	public void setFitBars(boolean enabled) {
		mFitBars = enabled;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mData == null)
			return;

		// Ranges: x over all entries, y from the axis minimum (or 0) up to a round step above the
		// highest bar.
		float xMin = Float.MAX_VALUE;
		float xMax = -Float.MAX_VALUE;
		float yMax = 0f;
		for (int i = 0; i < mData.getDataSetCount(); i++) {
			BarDataSet dataSet = mData.getDataSetByIndex(i);
			for (int j = 0; j < dataSet.getEntryCount(); j++) {
				BarEntry entry = dataSet.getEntryForIndex(j);
				xMin = Math.min(xMin, entry.getX());
				xMax = Math.max(xMax, entry.getX());
				yMax = Math.max(yMax, entry.getY());
			}
		}
		if (xMin > xMax) {
			xMin = 0f;
			xMax = 0f;
		}
		float yMin = mAxisLeft.isAxisMinimumCustom() ? mAxisLeft.getAxisMinimum() : 0f;
		float yStep = roundStep((Math.max(yMax, yMin) - yMin) / (Y_LABELS - 1));
		yMax = yMin + yStep * (Y_LABELS - 1);

		mXAxis.mAxisMinimum = xMin;
		mXAxis.mAxisMaximum = xMax;

		// The view port leaves room for the y labels on the left and the x labels below.
		mAxisPaint.setTextSize(mAxisLeft.getTextSize());
		float left = mOffset;
		if (mAxisLeft.isEnabled())
			left += mAxisPaint.measureText(formatY(yMax, yStep)) + mOffset;
		float bottom = mOffset + mExtraBottomOffset;
		if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled())
			bottom += mXAxis.getTextSize() * 1.5f;
		mViewPortHandler.setContentRect(left, mOffset + mAxisLeft.getTextSize() / 2f, getWidth() - mOffset, getHeight() - bottom);

		float halfWidth = mData.getBarWidth() / 2f;
		mLeftAxisTransformer.setRanges(xMin - halfWidth, xMax + halfWidth, yMin, yMax);

		if (mAxisLeft.isEnabled())
			drawLeftAxis(canvas, yMin, yStep);
		mRenderer.drawData(canvas);
		mXAxisRenderer.renderAxisLabels(canvas);

		if (mMarker != null && mHighlight != null) {
			Entry entry = mData.getEntryForHighlight(mHighlight);
			if (entry != null) {
				mMarker.refreshContent(entry, mHighlight);
				mMarker.draw(canvas, mLeftAxisTransformer.getPixelX(entry.getX()),
						mLeftAxisTransformer.getPixelY(entry.getY() * mAnimator.getPhaseY()));
			}
		}
	}

	/**
	 * The bar under the point. Where bars overlap, the smallest bar that reaches the point wins;
	 * above all bars at that x, the tallest.
	 */
	@Override
	protected Highlight getHighlightByTouchPoint(float x, float y) {
		float value = mLeftAxisTransformer.getValueX(x);
		float halfWidth = mData.getBarWidth() / 2f;
		Highlight inside = null;
		float insideTop = -Float.MAX_VALUE;
		Highlight above = null;
		float aboveTop = Float.MAX_VALUE;
		for (int i = 0; i < mData.getDataSetCount(); i++) {
			BarDataSet dataSet = mData.getDataSetByIndex(i);
			for (int j = 0; j < dataSet.getEntryCount(); j++) {
				BarEntry entry = dataSet.getEntryForIndex(j);
				if (Math.abs(entry.getX() - value) > halfWidth)
					continue;
				float top = mLeftAxisTransformer.getPixelY(entry.getY());
				if (y >= top && top > insideTop) {
					inside = new Highlight(i, j);
					insideTop = top;
				} else if (y < top && top < aboveTop) {
					above = new Highlight(i, j);
					aboveTop = top;
				}
			}
		}
		return inside != null ? inside : above;
	}

	private void drawLeftAxis(Canvas canvas, float yMin, float yStep) {
		mAxisPaint.setTextAlign(Paint.Align.RIGHT);
		float labelRight = mViewPortHandler.contentLeft() - mOffset;
		for (int i = 0; i < Y_LABELS; i++) {
			float value = yMin + yStep * i;
			float y = mLeftAxisTransformer.getPixelY(value);
			mAxisPaint.setColor(mAxisLeft.getGridColor());
			mAxisPaint.setStrokeWidth(mAxisLeft.getGridLineWidth());
			canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mAxisPaint);
			mAxisPaint.setColor(mAxisLeft.getTextColor());
			canvas.drawText(formatY(value, yStep), labelRight, y + mAxisLeft.getTextSize() / 3f, mAxisPaint);
		}
	}

	/** 1, 2 or 5 times a power of ten, at least step; 1 for an empty range. */
	private static float roundStep(float step) {
		if (step <= 0f)
			return 1f;
		float magnitude = (float) Math.pow(10, Math.floor(Math.log10(step)));
		float fraction = step / magnitude;
		return (fraction <= 1f ? 1f : fraction <= 2f ? 2f : fraction <= 5f ? 5f : 10f) * magnitude;
	}

	private static String formatY(float value, float step) {
		return step >= 1f ? String.valueOf(Math.round(value)) : String.format(Locale.US, "%.1f", value);
	}
}
