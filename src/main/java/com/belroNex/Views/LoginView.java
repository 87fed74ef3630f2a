/*
 * Implements a driver login screen that collects a phone number, password and vehicle and submits
 * them to the API. onInitialize must run first: it inflates the layout, binds the fields, and
 * wires the keyboard-mode checkbox and the login button. A button tap runs validate, stores the
 * trimmed values, hides the keyboards and calls the API with card settings read from preferences.
 * The callback posts the result to the UI thread, where LoginResponse shows an error dialog or
 * starts the application, asking for an odometer reading first when the client config requires it.
 * show() fills the fields from the stored configuration, and onDestroy drops the view references.
 */
package com.belroNex.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Auth;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driverauth;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakToggleButtonOnCheckedChangeListener;

/**
 * <p>
 * Login View
 * </p>
 */
public class LoginView extends belroNexBaseView {

    ///////////////////////////////////////////////////////////////////////////
    //Public variables
    ///////////////////////////////////////////////////////////////////////////
    public String mPhoneNumger;
    /**
     * Together with mPhoneNumger, these hold the trimmed values of the most recent submission and
     * are assigned in Login before the request is sent.
     */
    public String mPassword;
    public String mVehicle;

    ///////////////////////////////////////////////////////////////////////////
    //Private variables
    ///////////////////////////////////////////////////////////////////////////
    private EditText mPhoneNumberEditText;
    private EditText mPasswordEditText;
    private EditText mVehicleEditText;
    private Button mLoginButton;
    private CheckBox mShowAlphanumericKeyboard;


    ///////////////////////////////////////////////////////////////////////////
    //LoginView initialization
    ///////////////////////////////////////////////////////////////////////////
    public LoginView(Context context, belroNexActivity service) {
        super(context, service);
    }

    @Override
    public void onInitialize() {
        setContentView(R.layout.login);
        mPhoneNumberEditText = (EditText) findView(R.id.login_phone_numner);
        mPasswordEditText = (EditText) findView(R.id.login_password);
        mVehicleEditText = (EditText) findView(R.id.login_vehicle);
        mShowAlphanumericKeyboard = (CheckBox) findViewById(R.id.showAlphaNumericKeyboard);
        // When checked, all three fields get text keyboards and the password stays masked through
        // the text password variation. When unchecked, they fall back to number keyboards, with
        // the numeric password variation keeping the password masked.
        mShowAlphanumericKeyboard.setOnCheckedChangeListener(new WeakToggleButtonOnCheckedChangeListener<LoginView>(this) {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mVehicleEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPhoneNumberEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    mVehicleEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    mPhoneNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

                }
            }
        });
        mLoginButton = (Button) findView(R.id.login_button);
        mLoginButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The button is disabled so a pending request cannot be submitted twice. It is
                // re-enabled here when validation fails, or in the finally block of LoginResponse
                // once the API answers.
                mLoginButton.setEnabled(false);
                if (validate()) {
                    mLoginButton.setEnabled(true);
                    return;
                }
                String PhoneNumger = mPhoneNumberEditText.getText().toString().trim();
                String Password = mPasswordEditText.getText().toString().trim();
                String Vehicle = mVehicleEditText.getText().toString().trim();
                Login(PhoneNumger, Password, Vehicle);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    //LoginView methods
    ///////////////////////////////////////////////////////////////////////////
    private boolean validate() {
        // Returns true when at least one required field is empty, so the caller aborts on true.
        // Both fields are checked before returning, so both can show errors at once. For example,
        // a blank phone with password "1234" flags only the phone field. The vehicle is never
        // checked.
        boolean Result = false;
        String PhoneNumber = mPhoneNumberEditText.getText().toString().trim();
        if (PhoneNumber == null || PhoneNumber.length() == 0) {
            mPhoneNumberEditText.setError(Service().getString(R.string.login_phone_number_error));
            Result = true;
        }
        String Password = mPasswordEditText.getText().toString().trim();
        if (Password == null || Password.length() == 0) {
            mPasswordEditText.setError(Service().getString(R.string.login_password_error));
            Result = true;
        }
        return Result;
    }

    private void Login(String PhoneNumber, String Password, String Vehicle) {
        mPhoneNumger = PhoneNumber;
        mPassword = Password;
        mVehicle = Vehicle;
        Service().hideKeybord(mPhoneNumberEditText);
        Service().hideKeybord(mPasswordEditText);
        Service().hideKeybord(mVehicleEditText);
        // The card provider and etag stored in driver preferences are sent with the credentials on
        // every login.
        String mProvider = belroNexDriverPreference.getInstance(getContext()).getCardProvider();
        int TagValue = belroNexDriverPreference.getInstance(getContext()).getCardEtag();
        Service().API().Login(PhoneNumber, Password, Vehicle, mProvider, TagValue, true, R.string.loader_default_title, new WeakResponseRunnable<Auth, LoginView>(this) {
            @Override
            public void run(final APIResponse<Auth> response) {
                // The API callback may arrive off the UI thread, so the response is handed to the
                // UI thread through runOnUiThread before LoginResponse touches any views. The weak
                // wrappers keep the pending request from holding the view strongly.
                if (mParent.get().Service() != null)
                    mParent.get().Service().runOnUiThread(new WeakRunnable<LoginView>(mParent.get(), response) {
                        @Override
                        public void run() {
                            mParent.get().LoginResponse((APIResponse<Auth>)mData);
                        }
                    });
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void LoginResponse(APIResponse<Auth> apiresponse)
    {
        try
        {
            mLoginButton.setEnabled(true);
            // This branch handles a server-reported failure. A dialog appears only when the error
            // description is non-empty; otherwise the tap ends silently with the button
            // re-enabled.
            if (apiresponse != null && !apiresponse.getActionSuccess()) {
                if (apiresponse.getActionErrorDescription() != null && apiresponse.getActionErrorDescription().length() > 0 && Service() != null)
                    new AlertDialog.Builder(Service())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.login_failed_title)
                            .setMessage(apiresponse.getActionErrorDescription())
                            .setPositiveButton(R.string.login_message_ok_button, null)
                            .show();
            }
            else if (apiresponse != null && apiresponse.getResponse() != null && apiresponse.getRequestSuccess() ) {
                // When odometer capture is required, startApplication is deferred until the
                // odometer view runs the callback, which receives the same response.
                if(ClientConfig.getInstance().getCaptureOdometer()) {
                    Service().showCaptureOdometerView(new WeakRunnable<LoginView>(this, apiresponse) {
                        @Override
                        public void run() {
                            mParent.get().Service().startApplication((APIResponse<Auth>) mData);
                        }
                    });
                } else {
                    Service().startApplication(apiresponse);
                }
            } else {
                new AlertDialog.Builder(Service())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.login_failed_title)
                        .setMessage(R.string.login_failed_message)
                        .setPositiveButton(R.string.login_message_ok_button, null)
                        .show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            // The finally block re-enables the button even if building a dialog or starting the
            // application throws.
            if(mLoginButton != null)
                mLoginButton.setEnabled(true);
        }
    }

    public void show(){
        // When vehicle changes are disallowed, the vehicle field and its label are hidden and the
        // field is not prefilled. Login still reads whatever text the hidden field holds.
        if (!Driverauth.getInstance().getAllowVehicleChange()) {
            mVehicleEditText.setVisibility(View.GONE);
            TextView mLoginVehicleLabel = (TextView) findViewById(R.id.login_vehicle_label);
            mLoginVehicleLabel.setVisibility(View.GONE);
        } else {
            mVehicleEditText.setText(Service().getConfiguration().getVehicle());
        }

        // The phone field is prefilled with the configured username on every call, replacing any
        // typed text.
        mPhoneNumberEditText.setText(Service().getConfiguration().getUsername());
    }

    @Override
    public void onDestroy() {
        // The anonymous click listener holds a strong reference to this view, so it is detached
        // before the field references are cleared.
        mLoginButton.setOnClickListener(null);
        mPhoneNumberEditText = null;
        mPasswordEditText = null;
        mVehicleEditText = null;
        super.onDestroy();
    }
}
