// Stand-in for MPAndroidChart's pie chart (com.github.mikephil.charting, not served here), written from EarningsView's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Slices in entry order, clockwise from the rotation angle, each sized by its share of the total
 * and grown by the animator's Y phase; with the hole on, a ring around a hole of holeRadius
 * percent filled with the hole colour. The chart's other settings are kept only.
 */
public class PieChart extends Chart<PieData> {

	private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	private boolean mDrawHoleEnabled = true;
	private int mHoleColor = Color.WHITE;
	private float mHoleRadiusPercent = 50f;
	private float mRotationAngle = 270f;

	private boolean mUsePercentValues;
	private float mDragDecelerationFrictionCoef = 0.9f;
	private int mTransparentCircleColor = Color.WHITE;
	private int mTransparentCircleAlpha = 100;
	private float mTransparentCircleRadiusPercent = 55f;
	private boolean mDrawCenterText = true;
	private boolean mRotationEnabled = true;
	private boolean mDrawEntryLabels = true;

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawHoleEnabled(boolean enabled) {
		mDrawHoleEnabled = enabled;
	}

	public void setHoleColor(int color) {
		mHoleColor = color;
	}

	public void setHoleRadius(float percent) {
		mHoleRadiusPercent = percent;
	}

	/** Degrees, clockwise from 3 o'clock, where the first slice starts. */
	public void setRotationAngle(float angle) {
		mRotationAngle = angle;
	}

	public void setHighlightPerTapEnabled(boolean enabled) {
		mHighlightPerTapEnabled = enabled;
	}

	public void setUsePercentValues(boolean enabled) {
		mUsePercentValues = enabled;
	}

	public void setDragDecelerationFrictionCoef(float coef) {
		mDragDecelerationFrictionCoef = coef;
	}

	public void setTransparentCircleColor(int color) {
		mTransparentCircleColor = color;
	}

	public void setTransparentCircleAlpha(int alpha) {
		mTransparentCircleAlpha = alpha;
	}

	public void setTransparentCircleRadius(float percent) {
		mTransparentCircleRadiusPercent = percent;
	}

	public void setDrawCenterText(boolean enabled) {
		mDrawCenterText = enabled;
	}

	public void setRotationEnabled(boolean enabled) {
		mRotationEnabled = enabled;
	}

	public void setDrawEntryLabels(boolean enabled) {
		mDrawEntryLabels = enabled;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float total = total();
		if (total <= 0f)
			return;

		PieDataSet dataSet = mData.getDataSet();
		float radius = radius();
		float holeRadius = holeRadius();
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;

		// A ring is one stroke along the middle of it, so the hole stays see-through.
		float drawRadius = (radius + holeRadius) / 2f;
		mOval.set(cx - drawRadius, cy - drawRadius, cx + drawRadius, cy + drawRadius);
		mSlicePaint.setStyle(holeRadius > 0f ? Paint.Style.STROKE : Paint.Style.FILL);
		mSlicePaint.setStrokeWidth(radius - holeRadius);

		float angle = mRotationAngle;
		for (int i = 0; i < dataSet.getEntryCount(); i++) {
			float sweep = dataSet.getEntryForIndex(i).getY() / total * 360f * mAnimator.getPhaseY();
			mSlicePaint.setColor(dataSet.getColor(i));
			canvas.drawArc(mOval, angle, sweep, holeRadius <= 0f, mSlicePaint);
			angle += sweep;
		}

		if (holeRadius > 0f) {
			mHolePaint.setColor(mHoleColor);
			canvas.drawCircle(cx, cy, holeRadius, mHolePaint);
		}
	}

	/** The slice under the point; none in the hole or outside the pie. */
	@Override
	protected Highlight getHighlightByTouchPoint(float x, float y) {
		float total = total();
		float dx = x - getWidth() / 2f;
		float dy = y - getHeight() / 2f;
		float distance = (float) Math.sqrt(dx * dx + dy * dy);
		if (total <= 0f || distance > radius() || distance < holeRadius())
			return null;

		float angle = (float) Math.toDegrees(Math.atan2(dy, dx)) - mRotationAngle;
		angle = ((angle % 360f) + 360f) % 360f;
		PieDataSet dataSet = mData.getDataSet();
		float end = 0f;
		for (int i = 0; i < dataSet.getEntryCount(); i++) {
			end += dataSet.getEntryForIndex(i).getY() / total * 360f;
			if (angle < end)
				return new Highlight(0, i);
		}
		return null;
	}

	private float total() {
		if (mData == null)
			return 0f;
		PieDataSet dataSet = mData.getDataSet();
		float total = 0f;
		for (int i = 0; i < dataSet.getEntryCount(); i++) {
			total += dataSet.getEntryForIndex(i).getY();
		}
		return total;
	}

	private float radius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	private float holeRadius() {
		return mDrawHoleEnabled ? radius() * mHoleRadiusPercent / 100f : 0f;
	}
}
