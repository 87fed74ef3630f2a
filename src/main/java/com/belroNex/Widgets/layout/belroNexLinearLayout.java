/*
 * A LinearLayout that tells one optional listener whether the soft keyboard is shown or hidden. It
 * decides this on every measure pass by comparing the previously measured height with the height
 * now offered.
 */
package com.belroNex.Widgets.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class belroNexLinearLayout extends LinearLayout {
    private OnSoftKeyboardListener onSoftKeyboardListener;

    public belroNexLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public belroNexLinearLayout(Context context) {
        super(context);
    }

    /**
     * The check must run before super.onMeasure, while getMeasuredHeight still holds the last
     * pass's height. For example, a last height of 1800 against a new spec of 1000 calls onShown.
     * Every pass fires one callback, so onHidden repeats, including on the first pass when the
     * measured height is 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (onSoftKeyboardListener != null) {
            final int actualHeight = MeasureSpec.getSize(heightMeasureSpec);
            if (getMeasuredHeight() > actualHeight) {
                onSoftKeyboardListener.onShown();
            }
            else {
                onSoftKeyboardListener.onHidden();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface OnSoftKeyboardListener{
        void onShown();

        void onHidden();
    }

    public final void setOnSoftKeyboardListener(final OnSoftKeyboardListener listener) {
        this.onSoftKeyboardListener=listener;
    }
}
