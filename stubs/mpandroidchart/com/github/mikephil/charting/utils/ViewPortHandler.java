// Stand-in for MPAndroidChart's view port (com.github.mikephil.charting, not served here): the area a chart draws its data in.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The content rectangle of a chart: the view less the room for axis labels and offsets. The chart
 * sets it before each draw.
 */
public class ViewPortHandler {

	private final RectF mContentRect = new RectF();

	public void setContentRect(float left, float top, float right, float bottom) {
		mContentRect.set(left, top, right, bottom);
	}

	public float contentLeft() {
		return mContentRect.left;
	}

	public float contentTop() {
		return mContentRect.top;
	}

	public float contentRight() {
		return mContentRect.right;
	}

	public float contentBottom() {
		return mContentRect.bottom;
	}
}
