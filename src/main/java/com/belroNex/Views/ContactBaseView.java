/*
 * Contact screen offering a call-back request and a message form, each shown only when the client
 * configuration enables it. show records whether a booking is active. That flag hides the home
 * button, picks the text of the call-request confirmation and is passed on to the message form. A
 * call request goes through the API's callqueue. Its reply is handled on the UI thread, either as
 * a confirmation dialog whose OK navigates back or as an error shown by the activity.
 */
package com.belroNex.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Callqueue;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.WeakOnClickListener;

public class ContactBaseView extends belroNexBaseView {

    private Button mBackButton;
    private Button mHomeButton;
    private Button mRequestCallButton;
    private Button mSendMessageButton;

    /**
     * Set by show and read later by the click handlers, so show must run first for the value to
     * reflect the current booking.
     */
    private boolean mActiveBooking = false;

    public ContactBaseView(Context context, belroNexActivity service) {
        super(context, service);
    }

    @Override
    public void onInitialize() {
        // NOTE Wire interface components
        setContentView(R.layout.contact_base);
        mBackButton = findView(R.id.contact_base_back_button);
        mBackButton.setOnClickListener(new WeakOnClickListener<ContactBaseView>(this) {
            @Override
            public void onClick(View v) {
                // NOTE Go back ...
                View().onBackPressed();
            }
        });
        mHomeButton = findView(R.id.contact_base_home_button);
        mHomeButton.setOnClickListener(new WeakOnClickListener<ContactBaseView>(this) {
            @Override
            public void onClick(View v) {
                View().Service().showPreviousView(HomeView.class, ContactBaseView.class);
            }
        });

        mRequestCallButton = findView(R.id.contact_base_request_call_button);
        // When the feature is off, the button keeps its layout visibility and gets no listener, so
        // it cannot trigger requestCall.
        if (ClientConfig.getInstance().getOptionalFeature().isShowCallRequest()) {
            mRequestCallButton.setVisibility(View.VISIBLE);
            mRequestCallButton.setOnClickListener(new WeakOnClickListener<ContactBaseView>(this) {
                @Override
                public void onClick(View v) {
                    View().requestCall();
                }
            });
        }

        mSendMessageButton = findView(R.id.contact_base_send_message_button);
        if (ClientConfig.getInstance().getOptionalFeature().isShowSendMessages()) {
            mSendMessageButton.setVisibility(View.VISIBLE);
            mSendMessageButton.setOnClickListener(new WeakOnClickListener<ContactBaseView>(this) {
                @Override
                public void onClick(View v) {
                    // Service() is checked for null before the message form is opened, and the
                    // form receives the active-booking flag.
                    if (View().Service() != null) {
                        View().Service().showBaseMessageAddView(mActiveBooking);
                    }
                }
            });
        }
    }

    protected void requestCall() {
        // The request runs under the default loader title. The callback holds the view only
        // through its weak parent reference and switches to the UI thread before building the
        // dialog.
        Service().API().callqueue(R.string.loader_default_title,
                new WeakResponseRunnable<Callqueue, ContactBaseView>(this) {

                    @Override
                    public void run(final APIResponse<Callqueue> data) {
                        mParent.get().Service().runOnUiThread(new WeakRunnable<ContactBaseView>(mParent.get(), data) {

                            @Override
                            public void run() {
                                APIResponse<Callqueue> response = (APIResponse<Callqueue>) mData;
                                if (response != null && response.succeded()) {
                                    final String bookingMessage = mParent.get().Service().getString(R.string.contact_base_request_call_booking_message);

                                    final String message;
                                    // With an active booking a fixed message is used. Otherwise
                                    // the message format is filled with the queue position from
                                    // the response, so a position of 3 is inserted at the format's
                                    // placeholder.
                                    if (mParent.get().mActiveBooking) {
                                        message = bookingMessage;
                                    } else {
                                        message = String.format(mParent.get().getContext().getString(R.string.contact_base_request_call_message), response.getResponse().getPosition());
                                    }

                                    AlertDialog.Builder dlg = new AlertDialog.Builder(mParent.get().Service())
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(R.string.contact_base_request_call_title)
                                        .setMessage(message)
                                        .setPositiveButton(R.string.contact_base_request_call_ok,
                                            new WeakDialogInterfaceOnClickListener<ContactBaseView>(mParent.get()) {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // OK navigates back from this view. The negative
                                                    // button has no listener, so it only dismisses the
                                                    // dialog.
                                                    View().onBackPressed();
                                                }
                                        })
                                        .setNegativeButton(R.string.contact_base_request_call_cancel, null);

                                    dlg.show();
                                } else {
                                    // A null or failed response is passed to showError.
                                    mParent.get().Service().showError(response);
                                }

                            }
                        });
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The home button is hidden during an active booking and shown otherwise.
     */
    public void show(boolean activeBooking) {
        // NOTE Store boolean value
        mActiveBooking = activeBooking;

        // NOTE Show/Hide home button
        if (mActiveBooking) {
            mHomeButton.setVisibility(View.GONE);
        } else {
            mHomeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Listeners are cleared and button references dropped before the base class tears down.
        if (mHomeButton != null) { mHomeButton.setOnClickListener(null); }
        mHomeButton = null;

        if (mBackButton != null) { mBackButton.setOnClickListener(null); }
        mBackButton = null;

        if (mRequestCallButton != null) { mRequestCallButton.setOnClickListener(null); }
        mRequestCallButton = null;

        if (mSendMessageButton != null) { mSendMessageButton.setOnClickListener(null); }
        mSendMessageButton = null;

        super.onDestroy();
    }
}
