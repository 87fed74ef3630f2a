package com.belroNex.Widgets;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the whole text stays empty or a whole number from min to max.
 */
public class MinMaxInputFilter implements InputFilter {
    private final int mMin;
    private final int mMax;

    public MinMaxInputFilter(int min, int max) {
        mMin = min;
        mMax = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        if (result.length() == 0)
            return null;
        try {
            int value = Integer.parseInt(result);
            if (value >= mMin && value <= mMax)
                return null;
        } catch (NumberFormatException e) {
        }
        return "";
    }
}
