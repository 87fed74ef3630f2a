// Stand-in for MPAndroidChart's x axis renderer (com.github.mikephil.charting, not served here), written for BarChart and
// the project's CustomXAxisRenderer.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws the x labels under the view port: at most the axis' label count, on whole x values
 * spread evenly from the first to the last entry, each text from the axis' formatter.
 */
public class XAxisRenderer {

	protected final ViewPortHandler mViewPortHandler;
	protected final XAxis mXAxis;
	protected final Transformer mTransformer;
	protected final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer transformer) {
		mViewPortHandler = viewPortHandler;
		mXAxis = xAxis;
		mTransformer = transformer;
		mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void renderAxisLabels(Canvas c) {
		if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled() || mXAxis.getLabelCount() <= 0)
			return;

		mAxisLabelPaint.setColor(mXAxis.getTextColor());
		mAxisLabelPaint.setTextSize(mXAxis.getTextSize());

		float min = mXAxis.mAxisMinimum;
		float max = mXAxis.mAxisMaximum;
		int step = Math.max(1, (int) Math.ceil((max - min + 1) / mXAxis.getLabelCount()));
		float y = mViewPortHandler.contentBottom() + mXAxis.getTextSize() * 1.25f;
		ValueFormatter formatter = mXAxis.getValueFormatter();
		for (float x = min; x <= max; x += step) {
			String label = formatter != null ? formatter.getFormattedValue(x) : String.valueOf((int) x);
			drawLabel(c, label, mTransformer.getPixelX(x), y, mAxisLabelPaint);
		}
	}

	/** Draws one label centred on x with its baseline at y. */
	protected void drawLabel(Canvas c, String label, float x, float y, Paint paint) {
		c.drawText(label, x, y, paint);
	}
}
