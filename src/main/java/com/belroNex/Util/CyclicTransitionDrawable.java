package com.belroNex.Util;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;

/**
 * Cross-fades through its layers in a loop: each layer fades into the next over the transition
 * time, then stays for the pause time. Stopped, it shows the first layer.
 */
public class CyclicTransitionDrawable extends LayerDrawable {

	private boolean mRunning;
	private int mCurrent;
	private long mStartTime;
	private int mTransitionDuration;
	private int mPauseDuration;

	public CyclicTransitionDrawable(Drawable[] layers) {
		super(mutate(layers));
	}

	/**
	 * Layers get their own state, so the alpha set here does not reach other users of the same
	 * resource.
	 */
	private static Drawable[] mutate(Drawable[] layers) {
		for (int i = 0; i < layers.length; i++)
			if (layers[i] != null)
				layers[i] = layers[i].mutate();
		return layers;
	}

	/**
	 * Both times are in ms. Starts from the layer shown now.
	 */
	public void startTransition(int transitionDuration, int pauseDuration) {
		mTransitionDuration = transitionDuration;
		mPauseDuration = pauseDuration;
		mStartTime = SystemClock.uptimeMillis();
		mRunning = true;
		invalidateSelf();
	}

	public void stopTransition() {
		mRunning = false;
		mCurrent = 0;
		invalidateSelf();
	}

	/**
	 * Stops the loop and lets go of the view the drawable was drawn in.
	 */
	public void clear() {
		stopTransition();
		setCallback(null);
	}

	@Override
	public void draw(Canvas canvas) {
		int count = getNumberOfLayers();
		if (count == 0)
			return;
		if (!mRunning || count == 1) {
			drawLayer(canvas, mCurrent % count, 255);
			return;
		}

		long now = SystemClock.uptimeMillis();
		if (now - mStartTime >= mTransitionDuration + mPauseDuration) {
			mCurrent = (mCurrent + 1) % count;
			mStartTime = now;
		}
		long elapsed = now - mStartTime;
		int next = (mCurrent + 1) % count;
		if (elapsed < mTransitionDuration) {
			drawLayer(canvas, mCurrent, 255);
			drawLayer(canvas, next, (int) (255 * elapsed / mTransitionDuration));
		} else {
			drawLayer(canvas, next, 255);
		}
		invalidateSelf();
	}

	private void drawLayer(Canvas canvas, int index, int alpha) {
		Drawable layer = getDrawable(index);
		if (layer == null)
			return;
		layer.setAlpha(alpha);
		layer.draw(canvas);
	}
}
