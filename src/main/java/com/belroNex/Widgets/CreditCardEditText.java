package com.belroNex.Widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Field for a card number, shown in groups of four ("4111 1111 1111 1111"). getCard() gives the
 * number without the spaces.
 */
public class CreditCardEditText extends EditText {
    private static final int GROUP = 4;
    private TextWatcher mWatcher;

    public CreditCardEditText(Context context) {
        super(context);
        initialize();
    }

    public CreditCardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CreditCardEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        setRawInputType(InputType.TYPE_CLASS_NUMBER);
        setSingleLine();
        mWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String formatted = format(s.toString());
                // The replace calls this again, which then finds nothing to change.
                if (!formatted.equals(s.toString()))
                    s.replace(0, s.length(), formatted);
            }
        };
        addTextChangedListener(mWatcher);
    }

    private static String format(String text) {
        String card = text.replace(" ", "");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < card.length(); i++) {
            if (i > 0 && i % GROUP == 0)
                result.append(' ');
            result.append(card.charAt(i));
        }
        return result.toString();
    }

    public String getCard() {
        return getText().toString().replace(" ", "");
    }

    public void setCard(String card) {
        setText(card);
        setSelection(length());
    }

    public void clear() {
        setText("");
    }

    public void destroy() {
        if (mWatcher != null)
            removeTextChangedListener(mWatcher);
        mWatcher = null;
    }
}
