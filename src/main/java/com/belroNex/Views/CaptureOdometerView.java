/*
 * Collects a starting odometer reading as a whole number and uses it to start the shared
 * OdometerDistance tracker. A caller first uses show to clear the field and store a callback.
 * Pressing OK validates the entry, initializes and starts the tracker, then runs that callback.
 * Back presses are ignored, so OK with a valid number is the only way forward from this view.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.Driver.OdometerDistance;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Widgets.WeakOnClickListener;

public class CaptureOdometerView extends belroNexBaseView {

    private EditText mOdometerEditText;
    private TextView mOdometerLabel;
    private Button mOKButton;
    private Runnable mCallback;

    public CaptureOdometerView(Context context, belroNexActivity service) {
        super(context, service);
    }

    @Override
    public void onInitialize() {
        // NOTE Wire interface components
        setContentView(R.layout.capture_odometer);
        mOdometerEditText = (EditText) findViewById(R.id.capture_odometer_text);
        mOdometerLabel = (TextView) findViewById(R.id.capture_odometer_label);
        // The label resource is a format string filled in with the configured distance unit.
        mOdometerLabel.setText(String.format(Service().getString(R.string.capture_odometer_label), ClientConfig.getInstance().getDistanceUnits()));
        mOKButton = findView(R.id.capture_odometer_ok_button);
        mOKButton.setOnClickListener(new WeakOnClickListener<CaptureOdometerView>(this) {

            @Override
            public void onClick(View v) {
                View().startOdometer();
            }
        });
    }

    /**
     * Runs only when validation passes, and OdometerDistance is initialized before start is called
     * with the reading.
     */
    private void startOdometer() {
        hideKeybord();
        if (!hasError()) {
            // NOTE Initialize the distance writer
            OdometerDistance.getInstance().initialize(Service());

            // hasError has just parsed this same untrimmed string successfully, so the fallback of
            // 0 only guards the parse.
            int initValue = 0;
            try {
                initValue = Integer.parseInt(mOdometerEditText.getText().toString());
            } catch (NumberFormatException e) {
                // Do nothing
            }

            // NOTE Start the odometer
            OdometerDistance.getInstance().start(initValue);
            // The callback is whatever show last stored; if show was never called it is null and
            // nothing runs after the start.
            if (mCallback != null) {
                mCallback.run();
            }
        }
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * This must run before the user presses OK so the callback is in place; it also clears any
     * earlier entry.
     */
    public void show(Runnable callback) {
        mOdometerEditText.setText("");

        mCallback = callback;
    }

    @Override
    public void stop() {
        hideKeybord();
        clearErrors();
        mOdometerEditText.setText("");
    }

    private void clearErrors() {
        mOdometerEditText.setError(null);
    }

    private void hideKeybord() {
        Service().hideKeybord(mOdometerEditText);
    }

    /**
     * Returns true and sets an error on the field when the entry is unusable. Blank or
     * whitespace-only text gets the required message. Text that Integer.parseInt rejects, such as
     * "12a" or a value above 2147483647, gets the number message. "1500" passes and sets no error.
     */
    private boolean hasError() {
        String text = mOdometerEditText.getText().toString().trim();
        boolean hasError = true;

        if (text == null || text.length() > 0) {
            try {
                Integer.parseInt(mOdometerEditText.getText().toString());
                hasError = false;
            } catch (NumberFormatException e) {
                hasError = true;
                mOdometerEditText.setError(Service().getString(R.string.capture_odometer_text_error_number));
            }
        } else {
            mOdometerEditText.setError(Service().getString(R.string.capture_odometer_text_error));
        }

        return hasError;
    }
}
