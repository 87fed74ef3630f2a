// Stand-in for the common part of MPAndroidChart's charts (com.github.mikephil.charting, not served here), written from
// EarningsView's calls on BarChart and PieChart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A view that keeps the data it is given and draws it. A tap selects the entry under it, or
 * nothing, and tells the selection listener.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

	protected T mData;
	protected Highlight mHighlight;
	protected boolean mHighlightPerTapEnabled = true;

	protected final ChartAnimator mAnimator;
	protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();

	private final Description mDescription = new Description();
	private final Legend mLegend = new Legend();
	private OnChartValueSelectedListener mSelectionListener;

	public Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAnimator = new ChartAnimator(this);
	}

	/** Replaces the data and clears the selection. */
	public void setData(T data) {
		mData = data;
		mHighlight = null;
		invalidate();
	}

	public T getData() {
		return mData;
	}

	public Description getDescription() {
		return mDescription;
	}

	public Legend getLegend() {
		return mLegend;
	}

	public ChartAnimator getAnimator() {
		return mAnimator;
	}

	public ViewPortHandler getViewPortHandler() {
		return mViewPortHandler;
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
		mSelectionListener = listener;
	}

	public void animateY(int durationMillis) {
		mAnimator.animateY(durationMillis, null);
	}

	public void animateY(int durationMillis, Easing easing) {
		mAnimator.animateY(durationMillis, easing);
	}

	/** Selects the first highlight given; null or none clears the selection. */
	public void highlightValues(Highlight[] highlights) {
		mHighlight = highlights == null || highlights.length == 0 ? null : highlights[0];
		invalidate();
	}

	/** The entry at a point of the view, or null when there is none. */
	protected abstract Highlight getHighlightByTouchPoint(float x, float y);

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mHighlightPerTapEnabled && mData != null) {
			Highlight highlight = getHighlightByTouchPoint(event.getX(), event.getY());
			mHighlight = highlight;
			invalidate();
			if (mSelectionListener != null) {
				if (highlight == null)
					mSelectionListener.onNothingSelected();
				else
					mSelectionListener.onValueSelected(mData.getEntryForHighlight(highlight), highlight);
			}
		}
		return true;
	}
}
