// Stand-in for the common part of MPAndroidChart's chart components (com.github.mikephil.charting, not served here).
package com.github.mikephil.charting.components;

import android.content.res.Resources;
import android.graphics.Color;

/**
 * A part of a chart that can be switched off and has text with a colour and a size, set in dp
 * and kept in pixels.
 */
public class ComponentBase {

	private boolean mEnabled = true;
	private int mTextColor = Color.BLACK;
	private float mTextSize = 10f * Resources.getSystem().getDisplayMetrics().density;

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public int getTextColor() {
		return mTextColor;
	}

	public void setTextSize(float size) {
		mTextSize = size * Resources.getSystem().getDisplayMetrics().density;
	}

	public float getTextSize() {
		return mTextSize;
	}
}
