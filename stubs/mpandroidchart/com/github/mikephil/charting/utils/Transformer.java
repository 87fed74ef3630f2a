// Stand-in for MPAndroidChart's value-to-pixel transformer (com.github.mikephil.charting, not served here).
package com.github.mikephil.charting.utils;

/**
 * Maps chart values to pixels inside the view port and back, for the value ranges the chart sets
 * before each draw.
 */
public class Transformer {

	private final ViewPortHandler mViewPortHandler;

	private float mXMin;
	private float mXRange = 1f;
	private float mYMin;
	private float mYRange = 1f;

	public Transformer(ViewPortHandler viewPortHandler) {
		mViewPortHandler = viewPortHandler;
	}

	public void setRanges(float xMin, float xMax, float yMin, float yMax) {
		mXMin = xMin;
		mXRange = xMax > xMin ? xMax - xMin : 1f;
		mYMin = yMin;
		mYRange = yMax > yMin ? yMax - yMin : 1f;
	}

	public float getPixelX(float x) {
		float width = mViewPortHandler.contentRight() - mViewPortHandler.contentLeft();
		return mViewPortHandler.contentLeft() + (x - mXMin) / mXRange * width;
	}

	public float getPixelY(float y) {
		float height = mViewPortHandler.contentBottom() - mViewPortHandler.contentTop();
		return mViewPortHandler.contentBottom() - (y - mYMin) / mYRange * height;
	}

	public float getValueX(float pixelX) {
		float width = mViewPortHandler.contentRight() - mViewPortHandler.contentLeft();
		return mXMin + (pixelX - mViewPortHandler.contentLeft()) / width * mXRange;
	}
}
