package com.belroNex.View.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws each x label of the earnings chart inside a circle outline of the label's colour. The
 * chart keeps extra room under the axis for the circles (EarningsView's xCircleSize).
 */
public class CustomXAxisRenderer extends XAxisRenderer {

	private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect mBounds = new Rect();

	public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer transformer) {
		super(viewPortHandler, xAxis, transformer);
		mCirclePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void drawLabel(Canvas c, String label, float x, float y, Paint paint) {
		if (label == null || label.length() == 0)
			return;

		// The circle is centred on the text and wide enough for it, with a quarter of the text
		// size as padding.
		paint.getTextBounds(label, 0, label.length(), mBounds);
		float radius = Math.max(mBounds.width(), paint.getTextSize()) / 2f + paint.getTextSize() / 4f;
		mCirclePaint.setColor(paint.getColor());
		mCirclePaint.setStrokeWidth(paint.getTextSize() / 10f);
		c.drawCircle(x, y + mBounds.exactCenterY(), radius, mCirclePaint);

		super.drawLabel(c, label, x, y, paint);
	}
}
