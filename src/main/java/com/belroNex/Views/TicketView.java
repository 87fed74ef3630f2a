/*
 * Lets the driver enter a ticket and submits it through the API. On OK the entry is checked; if it
 * is not empty after trimming, it is sent. The response callback posts to the UI thread, leaving
 * the screen on success and showing an error otherwise. Leaving through back calls stop, which
 * clears the meter-timer disable flag on the activity, hides the keyboard and empties the field
 * and its error.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.ResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;

public class TicketView extends belroNexBaseView {

    private EditText mTicket;
    private Button mBackButton;
    private Button mHomeButton;

    public TicketView(Context context, belroNexActivity service) {
        super(context, service);
    }

    @Override
    public void onInitialize() {
        setContentView(R.layout.ticket);

        mTicket = (EditText) findViewById(R.id.ticket_ticket);

        Button button = (Button) findView(R.id.ticket_scan_button);
        button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            }
        });

        button = (Button) findView(R.id.ticket_ok_button);
        button.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {

                // validate returns true when the entry is invalid, so the request is sent only
                // when it returns false.
                if (!validate()) {
                    // The same trimmed text that passed validation is the one sent.
                    String ticket = mTicket.getText().toString().trim();
                    Service().API().ticket(
                            ticket,
                            R.string.loader_default_title,
                            new ResponseRunnable<Driver>() {

                                @Override
                                public void run(final APIResponse<Driver> result) {

                                    // Result handling is posted to the UI thread because it
                                    // navigates and shows errors.
                                    TicketView.this.Service().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // A null result, or one not marked succeeded, goes to
                                            // showError; on success the screen is left through
                                            // onBackPressed, which also resets the field.
                                            if (result != null && result.succeded())
                                                TicketView.this.onBackPressed();
                                            else
                                                TicketView.this.Service().showError(result);
                                        }
                                    });
                                }
                            });

                }
            }
        });

        mBackButton = (Button) findView(R.id.ticket_back_button);
        mBackButton.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                onBackPressed();
            }
        });

        mHomeButton = (Button) findView(R.id.ticket_home_button);
        mHomeButton.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                Service().showPreviousView(HomeView.class, TicketView.class);
            }
        });
    }

    /**
     * stop runs before the base class handles back, so the field is cleared and the keyboard
     * hidden each time the screen is left this way.
     */
    public void onBackPressed() {
        stop();
        super.onBackPressed();
    }

    /**
     * Clears any text left from an earlier visit; when showHome is true, the home button is
     * visible.
     */
    public void show(boolean showHome) {
        mTicket.setText("");

        this.mHomeButton.setVisibility(showHome ? View.VISIBLE : View.GONE);
    }

    public void stop() {
        if (Service() != null)
            Service().setDisableShowMeterTimer(false);

        hideKeybord();
        clearErrors();
        mTicket.setText("");
    }

    private void clearErrors() {
        mTicket.setError(null);
    }

    private void hideKeybord() {
        if (Service() != null)
            Service().hideKeybord(mTicket);
    }

    private boolean validate() {

        boolean cancel = false;

        String ticket = this.mTicket.getText().toString().trim();

        // Text made only of spaces trims to empty and is rejected, with the error shown on the
        // field itself.
        if ((ticket == null) || (ticket.length() == 0)) {
            cancel = true;
            mTicket.setError(Service().getString(R.string.ticket_ticket_error));
        }

        return cancel;
    }

    @Override
    public int getPrioriy() {
        return 3;
    }

}
