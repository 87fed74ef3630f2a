/*
 * Shows one incoming request with accept and decline buttons and reports the outcome back through
 * the API. setRequest must be called after onInitialize, since it writes into the accept button
 * created there, and before either button is pressed, since both read mRequest. Decline asks for
 * confirmation first; accept calls the API at once. Both leave the view via onBackPressed on
 * success and pass failures to the service's error display.
 */
package com.belroNex.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Request;
import com.belroNex.API.ResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;

public class RequestView extends belroNexBaseView {
    /**
     * The request both buttons act on, set by setRequest.
     */
    private Request mRequest;
    private Button mAcceptButton;

    public RequestView(Context context, belroNexActivity activity) {
        super(context, activity);
    }

    @Override
    public void onInitialize() {
        setContentView(R.layout.request);

        Button button = (Button) findView(R.id.request_decline_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each stage checks Service() again because the dialog and API callback run later,
                // when the service may be gone.
                if (Service() != null)
                    new AlertDialog.Builder(Service()).setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.request_decline_title).setMessage(R.string.request_decline_message)
                            .setPositiveButton(R.string.request_decline_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declines the current request by ID; the 0 argument and
                                    // loader title are passed through unchanged to the API.
                                    if (Service() != null)
                                        Service().API().decline(mRequest.getID(), 0, R.string.loader_default_title,
                                                new ResponseRunnable<Driver>() {
                                                    @Override
                                                    public void run(final APIResponse<Driver> result) {
                                                        if (Service() != null)
                                                        Service().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // UI work is posted to the UI thread: success closes
                                                                // the view, while failure or a null result goes to
                                                                // the service's error display.
                                                                if (result != null && result.succeded())
                                                                    onBackPressed();
                                                                else if (Service() != null)
                                                                    Service().showError(result);
                                                            }
                                                        });

                                                    }
                                                });
                                }
                            }).setNegativeButton(R.string.request_decline_cancel, null).show();
            }
        });

        mAcceptButton = (Button) findView(R.id.request_accept_button);
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting also passes the service's current booked state along with the request
                // ID.
                if (Service() != null)
                    Service().API().accept(mRequest.getID(), 0, Service().isBooked(), R.string.loader_default_title,
                            new ResponseRunnable<Driver>() {
                                @Override
                                public void run(final APIResponse<Driver> result) {
                                    if (Service() != null)
                                    Service().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (result != null && result.succeded())
                                                onBackPressed();
                                            else if (Service() != null)
                                                Service().showError(result);
                                        }
                                    });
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
     * Stores the request even when the service is absent or the request is null, but updates the
     * label only when both are present.
     */
    public void setRequest(Request req) {
        mRequest = req;
        if (Service() != null) {
            if (req != null) {
                // The label has two lines: the accept text, then the data's area if data exists,
                // otherwise the zone title; with neither, only the first line shows.
                String label = Service().getString(R.string.request_accept_button) + "<br/>";
                if (req.getData() != null)
                    label += req.getData().getArea();
                else if (req.getZone() != null)
                    label += req.getZone().getTitle();
                // Html.fromHtml turns the "<br/>" into a real line break on the button.
                mAcceptButton.setText(Html.fromHtml(label));
                mAcceptButton.invalidate();
            }
        }
    }
}
