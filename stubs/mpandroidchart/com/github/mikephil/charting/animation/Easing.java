// Stand-in for MPAndroidChart's easing curves (com.github.mikephil.charting, not served here), as EarningsView animates its pie.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

/**
 * Curves for chart animations.
 */
public enum Easing implements TimeInterpolator {

	/** Quadratic speed-up over the first half, slow-down over the second. */
	EaseInOutQuad {
		@Override
		public float getInterpolation(float input) {
			return input < 0.5f ? 2f * input * input : 1f - 2f * (1f - input) * (1f - input);
		}
	}
}
