// Stand-in for MPAndroidChart's animator (com.github.mikephil.charting, not served here): the Y phase the charts draw with.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Holds the Y phase, 0 to 1, that chart values are scaled by while they grow in; 1 when no
 * animation runs.
 */
public class ChartAnimator {

	private final View mChart;
	private float mPhaseY = 1f;
	private ValueAnimator mAnimatorY;

	public ChartAnimator(View chart) {
		mChart = chart;
	}

	public float getPhaseY() {
		return mPhaseY;
	}

	/**
	 * Runs the Y phase from 0 to 1 over durationMillis, along easing or linearly when it is null,
	 * redrawing the chart at each step.
	 */
	public void animateY(int durationMillis, TimeInterpolator easing) {
		if (mAnimatorY != null)
			mAnimatorY.cancel();
		mAnimatorY = ValueAnimator.ofFloat(0f, 1f);
		mAnimatorY.setDuration(durationMillis);
		mAnimatorY.setInterpolator(easing != null ? easing : new LinearInterpolator());
		mAnimatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPhaseY = (Float) animation.getAnimatedValue();
				mChart.postInvalidate();
			}
		});
		mAnimatorY.start();
	}
}
