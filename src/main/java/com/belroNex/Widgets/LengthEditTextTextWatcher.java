package com.belroNex.Widgets;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

/**
 * Keeps a field to at most the given length and, once it is full, moves the focus on to the next
 * field (its next-focus-down one when set).
 */
public class LengthEditTextTextWatcher extends WeakTextWatcher<EditText> {
    private final int mLength;

    public LengthEditTextTextWatcher(int length, EditText view) {
        super(view);
        mLength = length;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        EditText view = View();
        if (view == null)
            return;
        if (s.length() > mLength) {
            // Triggers this callback again with the cut text.
            s.delete(mLength, s.length());
            return;
        }
        if (s.length() == mLength && view.hasFocus()) {
            View next = view.focusSearch(View.FOCUS_DOWN);
            if (next != null)
                next.requestFocus();
        }
    }
}
