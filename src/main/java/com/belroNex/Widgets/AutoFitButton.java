package com.belroNex.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that shrinks its text to fit, as AutoFitTextView does.
 */
public class AutoFitButton extends Button {
    private float mMaxTextSize;

    public AutoFitButton(Context context) {
        super(context);
        mMaxTextSize = getTextSize();
    }

    public AutoFitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
    }

    public AutoFitButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        AutoFitTextView.fitText(this, mMaxTextSize);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        AutoFitTextView.fitText(this, mMaxTextSize);
    }
}
