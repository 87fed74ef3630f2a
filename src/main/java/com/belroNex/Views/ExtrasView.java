/*
 * Lets the user edit extra charges for one segment and returns them through a callback.
 * setCallback must run after onInitialize, because it fills the adapter created there with charges
 * built from the given array and recomputes the total. Tapping an editable charge opens a price
 * box; closeEditor checks the typed price against the charge maximum and the value for the segment
 * before, stores it and refreshes the total. Submit passes every adapter item to the callback,
 * while back passes null.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.belroNex.Adapters.ExtraChargesAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Meter.data.ExtraCharge;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.AutoFitTextView;
import com.belroNex.Widgets.IKeyboardListener;
import com.belroNex.Widgets.PriceEditText;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnFocusChangeListener;
import com.belroNex.Widgets.WeakOnItemClickListener;
import com.belroNex.Widgets.WeakOnKeyListener;

public class ExtrasView extends belroNexBaseView implements IKeyboardListener {
    private GridView mList;
    private Button mSubmitButton;
    private Button mBackButton;
    private Button mExtraEditButton;
    private ViewGroup mExtraEditBox;
    private TextView mExtraEditLabel;
    private PriceEditText mExtraEdit;

    /**
     * Receives the adapter's charges on submit, or null when leaving by back.
     */
    private ObjectRunnable<ExtraCharge[]> mCallback;
    /**
     * Base amount added to the sum of the charge values in the displayed total.
     */
    private double mExtras;
    ExtraCharge[] mExtrasCharges;
    private ExtraChargesAdapter mAdapter;
    private AutoFitTextView mExtrasTextView;
    /**
     * Set only while the edit box is open; closeEditor clears it.
     */
    private ExtraCharge mEditedCharge;
    /**
     * Segment index used to read and write every charge value on this screen.
     */
    private int mSegment;

    public ExtrasView(Context context, belroNexActivity service) {
        super(context, service);
    }

    @Override
    public void onInitialize() {
        setContentView(R.layout.extras);
        mExtraEdit = (PriceEditText) findViewById(R.id.extras_value_edit);
        mExtraEdit.setOnKeyListener(new WeakOnKeyListener<ExtrasView>(this) {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down commits the typed price; returning true keeps the key from
                // reaching the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    View().closeEditor(true);
                    return true;
                }

                // These two cancel flags close the editor without storing the input.
                if ((event.getFlags() & (KeyEvent.FLAG_CANCELED | KeyEvent.FLAG_CANCELED_LONG_PRESS)) != 0)
                    View().closeEditor(false);
                return false;
            }
        });

        mExtraEdit.setOnFocusChangeListener(new WeakOnFocusChangeListener<ExtrasView>(this) {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the soft keyboard for the field.
                if (!hasFocus)
                    View().Service().hideKeybord(v);
            }
        });

        mExtraEditBox = (ViewGroup) findViewById(R.id.extras_value_edit_box);
        mExtraEditLabel = (TextView) findViewById(R.id.extras_value_edit_label);

        mExtraEditButton = (Button) findViewById(R.id.extras_value_edit_button);
        mExtraEditButton.setOnClickListener(new WeakOnClickListener<ExtrasView>(this) {
            @Override
            public void onClick(View v) {
                View().closeEditor(true);
            }
        });

        mList = (GridView) findViewById(R.id.extras_list);
        // The adapter gets mUpdateExtras so it can refresh the displayed total itself.
        mAdapter = new ExtraChargesAdapter(getContext(), R.layout.extras_row, mUpdateExtras);
        mList.setAdapter(mAdapter);
        // Both a grid cell click and the adapter's own item listener open the editor for that
        // charge.
        mList.setOnItemClickListener(new WeakOnItemClickListener<ExtrasView>(this) {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View().openEditor(View().mAdapter.getItem(position));
            }
        });
        mAdapter.setItemClickListener(new WeakObjectRunnable<ExtrasView, ExtraCharge>(this) {
            public void run(ExtraCharge obj) {
                mParent.get().openEditor(obj);
            }
        });

        mExtrasTextView = (AutoFitTextView) findViewById(R.id.extras_value);
        mBackButton = (Button) findViewById(R.id.extras_back_button);
        mBackButton.setOnClickListener(new WeakOnClickListener<ExtrasView>(this) {
            @Override
            public void onClick(View v) {
                View().onBackPressed();
            }
        });

        mSubmitButton = (Button) findViewById(R.id.extras_submit_button);
        mSubmitButton.setOnClickListener(new WeakOnClickListener<ExtrasView>(this) {
            @Override
            public void onClick(View v) {
                View().submit();
            }
        });

        // Registering as a keyboard listener makes hiding the keyboard close the editor without
        // storing input.
        Service().addKeyboardListener(this);
    }

    /**
     * With receiveInput and an open charge, stores the typed price for the current segment and
     * refreshes the total. Unless the price is rejected, it then hides the edit box, ends editing
     * and forgets the charge.
     */
    private void closeEditor(boolean receiveInput) {
        if (receiveInput && mEditedCharge != null) {
            double price = mExtraEdit.getPrice();
            // A price above the charge maximum keeps the editor open with an error naming the
            // maximum.
            if (price > mEditedCharge.getExtra().getMax()) {
                mExtraEdit.setError(String.format(Service().getString(R.string.extras_edit_max_error), mEditedCharge.getExtra().getMax()));
                return;
            }
            int previousSegment = mSegment - 1;
            // Only from segment 2 up is the price checked against the value for the previous
            // segment: with mSegment 3 the price may not fall below the segment 2 value.
            if (previousSegment > 0 && price < mEditedCharge.getCurrentValue(mSegment - 1)) {
                mExtraEdit.setError(String.format(Service().getString(R.string.extras_edit_low_error), mEditedCharge.getCurrentValue(mSegment - 1)));
                return;
            }
            mEditedCharge.setValue(mSegment, price);
            updateExtras();
            Service().hideKeybord(mExtraEdit);
        }
        // These resets run even when input is discarded or no charge is open, so the list always
        // returns to view.
        mAdapter.setEditing(false);
        mList.setVisibility(View.VISIBLE);
        mExtraEditBox.setVisibility(View.GONE);
        mExtraEdit.setError(null);
        mEditedCharge = null;
    }

    private void openEditor(ExtraCharge charge) {
        // Null or non-editable charges are ignored, leaving the list unchanged.
        if (charge != null && charge.getExtra().getEditable()) {
            mEditedCharge = charge;
            mExtraEdit.setError(null);
            mExtraEdit.setPrice(charge.getValue(mSegment));
            mExtraEditLabel.setText(charge.getExtra().getName());
            mExtraEditBox.setVisibility(View.VISIBLE);
            mAdapter.setEditing(true);
            // Focus moves into the edit box before the soft keyboard is requested for the price
            // field.
            mExtraEditBox.requestFocus();
            InputMethodManager mgr = (InputMethodManager) Service().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(mExtraEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the meter timer disable flag on the activity before leaving.
        Service().setDisableShowMeterTimer(false);
        // After submit the callback is null here, so it runs with null only when the user leaves
        // without submitting.
        if (mCallback != null)
            mCallback.run(null);

        super.onBackPressed();
    }

    private void submit() {
        // The result holds the adapter items in list order, including any prices stored by
        // closeEditor.
        ExtraCharge[] result = new ExtraCharge[mAdapter.getCount()];

        for (int i = 0 ; i < mAdapter.getCount() ; i ++)
            result[i] = mAdapter.getItem(i);

        if (mCallback != null)
            mCallback.run(result);
        mCallback = null;

        // The callback has run with the result, so onBackPressed does not run it again.
        onBackPressed();
    }

    /**
     * Starts a new editing session: replaces the adapter contents with new ExtraCharge objects
     * built from the array, with a null array giving an empty list, then recomputes the total.
     * Scrolling to the top is posted so it runs after the list has handled the new data.
     */
    public void setCallback(double extras, ExtraCharge[] extrasCharges, int segment, ObjectRunnable<ExtraCharge[]> callback) {
        mExtras = extras;
        mExtrasCharges = extrasCharges;
        mCallback = callback;
        mSegment = segment;
        mAdapter.setSegment(segment);
        mAdapter.clear();

        if (mExtrasCharges != null)
            for(ExtraCharge extra : mExtrasCharges)
                mAdapter.add(new ExtraCharge(extra));

        mAdapter.notifyDataSetChanged();
        updateExtras();
        mList.post(new Runnable() {
            @Override
            public void run() {
                mList.setSelection(0);
            }
        });
    }

    private Runnable mUpdateExtras = new WeakRunnable<ExtrasView>(this) {
        @Override
        public void run() {
            mParent.get().updateExtras();
        }
    };

    private void updateExtras() {
        // Two decimals in the default locale: charges worth 2.50 and 1.00 with mExtras 5 show
        // 8.50.
        mExtrasTextView.setText(String.format("%1$.2f", getExtras()));
    }

    /**
     * Adds each charge's current value at mSegment to mExtras; an empty adapter returns mExtras
     * alone.
     */
    private double getExtras() {
        double extras = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            ExtraCharge charge = mAdapter.getItem(i);
            extras += charge.getCurrentValue(mSegment);
        }

        return extras + mExtras;
    }

    @Override
    public void onHideKeyboard() {
        // Hiding the keyboard closes the editor and discards the typed price.
        closeEditor(false);
    }

    @Override
    public void onShowKeyboard(int height) { }
}
