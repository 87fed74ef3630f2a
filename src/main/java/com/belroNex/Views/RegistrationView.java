/*
 * Runs a five-page driver sign-up flow inside one layout, with mCurrentStep as the shared state
 * that picks the visible page. Page 0 is an agreement, pages 1 to 3 hold form fields, and page 4
 * is a completion page; pages 0 to 3 and page 4 show web content loaded through one shared
 * WebViewClient. The bottom button drives forward moves through showStep. Pages 1 and 2 are
 * checked by register_validate using only their own fields, page 3 sends every field through
 * register, and page 4 opens the login view. Back moves one page down until page 0, then defers to
 * the base view.
 */
package com.belroNex.Views;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.belroNex.API.APIResponse;
import com.belroNex.API.ApiUtils;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.ResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;

import java.util.Calendar;
import java.util.Hashtable;

public class RegistrationView extends belroNexBaseView {

    /**
     * Index of the completion page; valid step indices run from 0 to this value, and showStep will
     * not move past it.
     */
    private static final int LAST_STEP = 4;
    /**
     * Seat choices shown in the spinner; the chosen string is sent as is under the "seats" key.
     */
    private static final String[] SEATS = { "4", "6", "7", "8" };
    /**
     * Only this host, compared ignoring case, gets credentials in the HTTP auth callback.
     */
    private static final String REGISTRATION_HOST = "www.taxi-portal.example";

    /**
     * Containers for step indices 0 to 4 in order, so each name is one above its index: mStep1 is
     * the agreement (index 0) and mStep5 is the completion page (index 4).
     */
    private LinearLayout mStep1;
    private LinearLayout mStep2;
    private LinearLayout mStep3;
    private LinearLayout mStep4;
    private LinearLayout mStep5;

    private EditText mDriverFirstNameField;
    private EditText mDriverLastNameField;
    private EditText mDriverConfirmEmailField;
    private EditText mDriverPhoneField;
    private EditText mDriverEmailField;

    private EditText mVehicleYearField;
    private EditText mVehicleMakeField;
    private EditText mVehicleModelField;
    private EditText mVehicleColourField;
    private CheckBox mVehicleWheelChairField;
    private Spinner mVehicleSeatsField;

    private EditText mDriverPSVField;
    private Button mDriverPSVExpiryField;
    private EditText mVehicleRegField;
    private EditText mVehiclePlateField;

    /**
     * Starts at -1 so that the first showStep(1) call from onInitialize lands on step 0;
     * mCurrentContainer is the page setContainer must hide on the next switch.
     */
    private LinearLayout mCurrentContainer = null;
    private int mCurrentStep = -1;
    private Button prevButton;
    private Button bottomButton;

    public RegistrationView(Context context, belroNexActivity activity) {
        super(context, activity);
    }

    @Override
    public void onInitialize() {
        setContentView(R.layout.registration);

        mStep1 = (LinearLayout) findView(R.id.registration_agreement_container);
        mStep2 = (LinearLayout) findView(R.id.registration_step1);
        mStep3 = (LinearLayout) findView(R.id.registration_step2);
        mStep4 = (LinearLayout) findView(R.id.registration_step3);
        mStep5 = (LinearLayout) findView(R.id.registration_step4);

        // One client shared by every WebView here, so link handling and HTTP auth behave the same
        // on all pages.
        WebViewClient web_work = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL into the same view and returning true keeps followed links
                // inside this WebView.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Proceeds with credentials only for the registration host; any other host, or a
                // null host, gets cancel() so no credentials are sent to it.
                if (host != null && REGISTRATION_HOST.equalsIgnoreCase(host))
                    handler.proceed("HTTP_AUTH_USER", "HTTP_AUTH_PASSWORD");
                else
                    handler.cancel();
            }

        };

        WebView step1 = (WebView) findView(R.id.registration_agreement);
        step1.setWebViewClient(web_work);
        step1.loadUrl("https://www.taxi-portal.example/driver/registration_agreement");
        step1.setBackgroundColor(Color.TRANSPARENT);

        WebView step2_web = (WebView) findView(R.id.registration_step1content);
        step2_web.setWebViewClient(web_work);
        step2_web.loadUrl("https://www.taxi-portal.example/driver/registration_step2");
        step2_web.setBackgroundColor(Color.TRANSPARENT);

        mDriverFirstNameField = (EditText) findView(R.id.registration_driver_first_name);
        mDriverLastNameField = (EditText) findView(R.id.registration_driver_last_name);
        mDriverPhoneField = (EditText) findView(R.id.registration_driver_phone);
        mDriverEmailField = (EditText) findView(R.id.registration_driver_email);
        mDriverConfirmEmailField = (EditText) findView(R.id.registration_driver_confirm_email);

        WebView step3_web = (WebView) findView(R.id.registration_step2content);
        step3_web.setWebViewClient(web_work);
        step3_web.loadUrl("https://www.taxi-portal.example/driver/registration_step3");
        step3_web.setBackgroundColor(Color.TRANSPARENT);

        mDriverPSVField = (EditText) findView(R.id.registration_driver_psv);
        mVehicleRegField = (EditText) findView(R.id.registration_vehicle_reg);
        mVehicleYearField = (EditText) findView(R.id.registration_vehicle_year);
        mVehiclePlateField = (EditText) findView(R.id.registration_vehicle_plate);

        WebView step4_web = (WebView) findView(R.id.registration_step3content);
        step4_web.setWebViewClient(web_work);
        step4_web.loadUrl("https://www.taxi-portal.example/driver/registration_step4");
        step4_web.setBackgroundColor(Color.TRANSPARENT);

        mVehicleMakeField = (EditText) findView(R.id.registration_vehicle_make);
        mVehicleColourField = (EditText) findView(R.id.registration_vehicle_color);
        mVehicleModelField = (EditText) findView(R.id.registration_vehicle_model);
        mVehicleWheelChairField = (CheckBox) findView(R.id.registration_vehicle_wheel_chair);

        mVehicleSeatsField = (Spinner) findView(R.id.registration_vehicle_seats);

        // Seat strings are shown with the platform's stock spinner row and dropdown layouts.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Service(), android.R.layout.simple_spinner_item, SEATS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mVehicleSeatsField.setAdapter(adapter);

        mDriverPSVExpiryField = (Button) findView(R.id.registration_driver_psv_expiry);
        // The button's tag holds the chosen expiry Calendar and is what gets sent; the button text
        // is only its display, which starts at today's date.
        Calendar calendar = Calendar.getInstance();
        mDriverPSVExpiryField.setTag(calendar);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Month from Calendar is zero-based, hence the +1: March 5 of year 2030 (month index 2)
        // shows as "03/05/2030".
        mDriverPSVExpiryField.setText(String.format("%02d/%02d/%04d", month + 1, day, year));
        mDriverPSVExpiryField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens on whatever date the tag currently holds, so reopening it shows
                // the last choice.
                Calendar calendar = (Calendar) mDriverPSVExpiryField.getTag();

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(Service(), 0, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // getInstance followed by set changes only year, month and day, so the
                        // stored time of day is the moment of picking, and that time is part of
                        // the seconds value later sent as psv_expiry.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(year, monthOfYear, dayOfMonth);

                        mDriverPSVExpiryField.setText(String.format("%02d/%02d/%04d", monthOfYear + 1, dayOfMonth, year));
                        mDriverPSVExpiryField.setTag(calendar);
                    }
                }, year, month, day);
                dialog.show();
            }
        });

        prevButton = (Button) findView(R.id.registration_prev_button);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares one path with the device back key, so both step back the same way.
                onBackPressed();
            }
        });
        bottomButton = (Button) findView(R.id.registration_next_button);
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action depends on the page: 3 submits everything, 4 leaves to login, 1 and 2
                // validate the current page, and 0 accepts the agreement and advances with no
                // server call.
                if (mCurrentStep == 3) {
                    // Full submission using get_filds; on success the loader is hidden and the
                    // flow moves to the completion page, on failure or null showError decides what
                    // to show.
                    Service().API().register(get_filds(), R.string.loader_default_title, new ResponseRunnable<Driver>() {

                        @Override
                        public void run(final APIResponse<Driver> result) {
                            if (result != null && result.getActionSuccess()) {
                                Service().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Service().hideLoader();
                                        showStep(1);
                                    }
                                });
                            } else
                                showError(result);
                        }
                    });
                } else if (mCurrentStep == LAST_STEP) {
                    // Completion page: the button ends the flow by switching to the login view.
                    Service().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Service().showLoginView();

                        }
                    });
                } else if (mCurrentStep > 0) {
                    // Only the fields of the current page go to the server; the flow advances one
                    // page only on a successful response.
                    Service().API().register_validate(get_current_filds(), R.string.loader_default_title, new ResponseRunnable<Driver>() {

                        @Override
                        public void run(final APIResponse<Driver> result) {
                            if (result != null && result.getActionSuccess()) {
                                Service().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        showStep(1);
                                    }
                                });
                            } else
                                showError(result);
                        }
                    });
                } else if (mCurrentStep == 0) {
                    // The agreement page needs no server check, so agreeing simply moves to page
                    // 1.
                    Service().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showStep(1);
                        }
                    });
                }
            }
        });
        WebView step5 = (WebView) findView(R.id.registration_complete);
        step5.setWebViewClient(web_work);
        step5.loadUrl("https://www.taxi-portal.example/driver/registration_complete");
        step5.setBackgroundColor(Color.TRANSPARENT);

        // Moves from the initial -1 to page 0, which shows the agreement and sets up the buttons.
        showStep(1);
    }

    /**
     * Shows a dialog only when getError returns non-empty text, and hides the loader before
     * showing it.
     */
    private void showError(final APIResponse<Driver> result) {
        final String message_error = getError(result);
        if (message_error != null && message_error.length() != 0)
            Service().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Service().hideLoader();
                    new AlertDialog.Builder(Service()).setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.register_error_title).setMessage(message_error)
                            .setPositiveButton(R.string.register_error_ok, null).show();
                }
            });
    }

    @Override
    public void onBackPressed() {
        // Above page 0 this steps back one page; on page 0 the base view handles back, leaving the
        // flow.
        if (mCurrentStep > 0)
            showStep(-1);
        else
            super.onBackPressed();
    }

    /**
     * Returns text only for a null response; any non-null response, including one without success,
     * gives null, so showError shows nothing for it.
     */
    private String getError(APIResponse<Driver> result) {
        if (result == null)
            return Service().getString(R.string.register_error_message);
        else
            return null;
    }

    /**
     * Collects only the fields of the current step, trimmed; any other step yields an empty table.
     */
    private Hashtable<String, String> get_current_filds() {

        Hashtable<String, String> filds = new Hashtable<String, String>();
        switch (mCurrentStep) {
        case 1:
            filds.put("first_name", mDriverFirstNameField.getText().toString().trim());
            filds.put("last_name", mDriverLastNameField.getText().toString().trim());
            filds.put("phone", mDriverPhoneField.getText().toString().trim());
            filds.put("email", mDriverEmailField.getText().toString().trim());
            filds.put("confirm_email", mDriverConfirmEmailField.getText().toString().trim());
            break;
        case 2:
            filds.put("psv", mDriverPSVField.getText().toString().trim());
            // Expiry is sent as whole Unix seconds, dropping milliseconds: 90,500 ms becomes "90".
            // The key is left out when the tag is null.
            Calendar calendar = (Calendar) mDriverPSVExpiryField.getTag();
            if (calendar != null)
                filds.put("psv_expiry", Long.toString(calendar.getTimeInMillis() / 1000));

            filds.put("reg", mVehicleRegField.getText().toString().trim());
            filds.put("year", mVehicleYearField.getText().toString().trim());
            filds.put("plate", mVehiclePlateField.getText().toString().trim());
            break;
        case 3:
            filds.put("make", mVehicleMakeField.getText().toString().trim());
            filds.put("model", mVehicleModelField.getText().toString().trim());
            filds.put("colour", mVehicleColourField.getText().toString().trim());

            // The checkbox is sent as "1" or "0".
            filds.put("wheelchair", mVehicleWheelChairField.isChecked() ? "1" : "0");
            // Assumes the spinner has a selection, which the four-item adapter provides.
            filds.put("seats", mVehicleSeatsField.getSelectedItem().toString());
            break;
        default:
            break;
        }

        return filds;
    }

    /**
     * Builds the full submission: the union of all three form pages plus the device IMEI, with the
     * same trimming and encoding as get_current_filds.
     */
    private Hashtable<String, String> get_filds() {

        Hashtable<String, String> filds = new Hashtable<String, String>();

        filds.put("first_name", mDriverFirstNameField.getText().toString().trim());
        filds.put("last_name", mDriverLastNameField.getText().toString().trim());
        filds.put("phone", mDriverPhoneField.getText().toString().trim());
        filds.put("email", mDriverEmailField.getText().toString().trim());
        filds.put("confirm_email", mDriverConfirmEmailField.getText().toString().trim());

        filds.put("psv", mDriverPSVField.getText().toString().trim());
        Calendar calendar = (Calendar) mDriverPSVExpiryField.getTag();
        if (calendar != null)
            filds.put("psv_expiry", Long.toString(calendar.getTimeInMillis() / 1000));

        filds.put("reg", mVehicleRegField.getText().toString().trim());
        filds.put("year", mVehicleYearField.getText().toString().trim());
        filds.put("plate", mVehiclePlateField.getText().toString().trim());

        filds.put("make", mVehicleMakeField.getText().toString().trim());
        filds.put("model", mVehicleModelField.getText().toString().trim());
        filds.put("colour", mVehicleColourField.getText().toString().trim());

        filds.put("wheelchair", mVehicleWheelChairField.isChecked() ? "1" : "0");
        filds.put("seats", mVehicleSeatsField.getSelectedItem().toString());

        filds.put("imei", ApiUtils.getIMEIFromPhoneSystem());

        return filds;
    }

    /**
     * Moves by a relative offset (+1 or -1), clamped to 0..LAST_STEP, then updates buttons, shows
     * the matching container and hides the soft keyboard.
     */
    private void showStep(int mPage) {

        // Clamp at both ends: -1 on page 0 stays at 0, +1 on the last page stays on it.
        if (mPage < 0 && mCurrentStep == 0)
            mCurrentStep = 0;
        else if (mPage > 0 && mCurrentStep == LAST_STEP)
            mCurrentStep = LAST_STEP;
        else
            mCurrentStep += mPage;

        // Pages 0 and 4 have no back button; pages 1 and 2 show it, and page 3 keeps the
        // visibility it had.
        if (mCurrentStep == 0 || mCurrentStep == LAST_STEP) {
            prevButton.setVisibility(View.INVISIBLE);
            bottomButton.setText("I AGREE");
        } else if (mCurrentStep < 3) {
            prevButton.setVisibility(View.VISIBLE);
        }

        // Runs after the block above, so on page 4 the "I AGREE" set there is replaced by "OK";
        // page 0 keeps "I AGREE".
        if (mCurrentStep == LAST_STEP) {
            bottomButton.setText("OK");
        } else if (mCurrentStep == 3) {
            bottomButton.setText("REGISTER");
        } else if (mCurrentStep > 0) {
            bottomButton.setText("NEXT >");
        }

        // Maps step index to container: index n shows mStep(n+1).
        switch (mCurrentStep) {
        case 1:
            setContainer(mStep2);
            break;
        case 2:
            setContainer(mStep3);
            break;
        case 3:
            setContainer(mStep4);
            break;
        case 4:
            setContainer(mStep5);
            break;
        case 0:
            setContainer(mStep1);
            break;
        default:
            break;
        }

        // Keyboard is dismissed on every page change so it does not cover the next page.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private void setContainer(LinearLayout view) {
        // Does nothing if the target is already visible; otherwise brings it forward, shows it,
        // hides the previously shown page and records the new one.
        if (view.getVisibility() != View.VISIBLE) {
            view.bringToFront();
            view.setVisibility(View.VISIBLE);
            view.invalidate();
            if (mCurrentContainer != null)
                mCurrentContainer.setVisibility(View.GONE);
            mCurrentContainer = view;
        }
    }
}
