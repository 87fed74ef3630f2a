package com.belroNex.Widgets;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, from the size it was given down to MIN_TEXT_SIZE_SP, until the
 * text fits its width and height without breaking a word.
 */
public class AutoFitTextView extends TextView {
    private static final float MIN_TEXT_SIZE_SP = 8;
    private static final float PRECISION = 0.5f;

    private float mMaxTextSize;

    public AutoFitTextView(Context context) {
        super(context);
        mMaxTextSize = getTextSize();
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText(this, mMaxTextSize);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(this, mMaxTextSize);
    }

    /**
     * Sets the largest size up to maxSize (pixels) at which the view's text fits, found by
     * halving the range. Does nothing before the view has a size.
     */
    static void fitText(TextView view, float maxSize) {
        int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        int height = view.getHeight() - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom();
        if (maxSize <= 0 || width <= 0 || height <= 0)
            return;
        CharSequence text = view.getText();
        TransformationMethod method = view.getTransformationMethod();
        if (method != null)
            text = method.getTransformation(text, view);
        TextPaint paint = new TextPaint(view.getPaint());
        float minSize = Math.min(maxSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                view.getResources().getDisplayMetrics()));

        float size = maxSize;
        if (!fits(view, text, paint, maxSize, width, height)) {
            float low = minSize;
            float high = maxSize;
            while (high - low > PRECISION) {
                float middle = (low + high) / 2;
                if (fits(view, text, paint, middle, width, height))
                    low = middle;
                else
                    high = middle;
            }
            size = low;
        }
        if (view.getTextSize() != size)
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private static boolean fits(TextView view, CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                view.getLineSpacingMultiplier(), view.getLineSpacingExtra(), view.getIncludeFontPadding());
        int maxLines = view.getMaxLines();
        if (maxLines >= 0 && layout.getLineCount() > maxLines)
            return false;
        if (layout.getHeight() > height)
            return false;
        // A word too wide for a line is split across two.
        for (int i = 0; i < layout.getLineCount() - 1; i++) {
            int end = layout.getLineEnd(i);
            if (end > 0 && end < text.length() && !Character.isWhitespace(text.charAt(end - 1))
                    && !Character.isWhitespace(text.charAt(end)))
                return false;
        }
        return true;
    }
}
