package com.belroNex.Widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * A class to display price in major monetary units - decimals (pounds, dollars and so on).
 */
public class PriceEditText extends EditText {
    private PriceTextWatcher mWatcher = new PriceTextWatcher();

    public PriceEditText (){
        super(null);

    }

    public PriceEditText(Context context) {
        super(context);
        initialize();
    }

    public PriceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PriceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The caret is always pinned to the end. Digits are only appended or removed there, which
        // the watcher's right-aligned formatting depends on.
        Selection.setSelection(getText(), length());
    }

    /**
     * Initialize the control - set the listener, the number only input type, etc
     */
    private void initialize() {
        // Digits only. The decimal separator is inserted by PriceTextWatcher and is never typed.
        setRawInputType(InputType.TYPE_CLASS_NUMBER);
        setSingleLine();
        // The custom selection callback exists only from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setCustomSelectionActionModeCallback(new ActionModeCallbackInterceptor());
        // With long press disabled and the callback refusing action modes, no cut, copy or paste
        // menu can appear.
        setLongClickable(false);
        addTextChangedListener(mWatcher);
    }

    public void setPrice(double price)
    {
        // Uses the default locale, e.g. 12.5 becomes "12.50" or "12,50". The watcher then reads
        // the digits 1250 and rebuilds the same text.
        setText(String.format("%.2f", price));
    }

    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }

    /**
     * Get the value displayed in the control. Locale specific decimal point is recognized.
     * @return a value as <code>double</code> or 0 if a format parsing exception happens
     */
    public double getPrice()
    {
        String value = getText().toString().trim();
        // Parses with the default locale's separator, matching what the watcher inserts. Empty
        // text throws ParseException, so it returns 0.
        DecimalFormat format = (DecimalFormat)DecimalFormat.getInstance();
        try {
            return format.parse(value).doubleValue();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Clears the control value
     */
    public void clear()
    {
        setText("");
    }


    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    /**
     * Destroys the TextWatcher assigned
     */
    public void destroy(){
        if (mWatcher != null){
            mWatcher.clear();
            removeTextChangedListener(mWatcher);
        }
        // A second destroy() call does nothing, because the watcher is already null.
        mWatcher = null;
    }

    /**
     * An implementation of the {@link android.view.ActionMode.Callback} to disallow any copy-paste features
     */
    @TargetApi(11)
    private class ActionModeCallbackInterceptor implements ActionMode.Callback {

        @Override
        public boolean onPrepareActionMode(ActionMode m, Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning false stops the selection action mode from starting.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }
    }
}
