/*
 * Runs a card-one card payment screen for the active booking, showing what is outstanding and what
 * is already paid. setPaymentDetail seeds totals from a PaymentDetail and asks the API for the
 * current paid total. pay sends the amount and card number, then either offers cash or another
 * card for the remainder, or confirms and finishes. The text watchers reformat the amount as a
 * two-decimal figure and the card number in groups of four digits. onInitialize must bind the
 * widgets before setPaymentDetail or clear runs, since both touch etCardNumber.
 */
package com.belroNex.View.payment.cardone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.CardoneAuthorize;
import com.belroNex.API.Entities.CardoneStatus;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.View.base.CurrencyProvider;
import com.belroNex.Views.belroNexBaseView;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.belroNexAlertDialog;
import com.belroNex.domain.payment.PaymentDetail;

/**
 * Payment view whose fields hold both widgets and running totals; total, currentlyPaid and
 * outstandingBalance are updated from API callbacks on the UI thread.
 */
public class CardOneView extends belroNexBaseView {

    Button btnApplyPayment;
    Button btnFinishPayment;
    TextView iconHelp;

    EditText etAmount;
    EditText etCardNumber;

    TextView iconPaid;
    TextView paidAmount;

    /**
     * Text put into the amount field when a payment detail is set; clear resets it to "0".
     */
    String totalET;
    PaymentDetail paymentDetail;
    float total;
    float currentlyPaid;
    /**
     * Remaining amount shown in the finish dialog; after a payment it comes from the server's
     * amount-to-collect, not from total minus paid.
     */
    float outstandingBalance;

    public CardOneView(Context context, belroNexActivity parent) {
        super(context, parent);
    }
    /**
     * Resets state first so values from a previous booking don't carry over. updateStatus is
     * asynchronous, so outstandingBalance below uses the local paid value, and currentlyPaid may
     * later be replaced by the server's figure when the status response arrives.
     */
    public void setPaymentDetail(PaymentDetail pd) {
        clear();
        paymentDetail = pd;

        totalET = String.valueOf(pd.getTotal() / 10.0f);
        total = (float)paymentDetail.getGrandTotal();
        currentlyPaid = paymentDetail.getPaid() / 100.0f;
        updateStatus();
        etAmount.setText(totalET);
        outstandingBalance = total - currentlyPaid;
    }

    @Override
    protected void onInitialize() {
        setContentView(R.layout.activity_cardone);

        etAmount = (EditText) findViewById(R.id.cardone_et_amount);
        etCardNumber = (EditText)findViewById(R.id.cardone_et_card_number);
        btnApplyPayment = (Button) findViewById(R.id.cardone_bn_send);
        btnFinishPayment = (Button) findViewById(R.id.cardone_bn_finish);
        iconHelp = (TextView)findViewById(R.id.cardone_icon_help);

        iconPaid = (TextView)findViewById(R.id.already_paid);
        paidAmount = (TextView)findViewById(R.id.amount_paid);

        iconHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                belroNexAlertDialog aDlg = new belroNexAlertDialog(v.getContext());
                aDlg.setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.payment_cardone_help)
                        .show();
            }
        });

        // Card number and amount get separate watchers; each watcher removes itself while
        // rewriting its own field.
        etCardNumber.addTextChangedListener(cardTextWatcher);

        // Raw input type asks for a numeric keyboard without applying numeric filtering, leaving
        // formatting to priceWatcher.
        etAmount.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        etAmount.addTextChangedListener(priceWatcher);

        btnApplyPayment.setOnClickListener(new WeakOnClickListener<CardOneView>(this){
            @Override
            public void onClick(View view) {
                CardOneView.this.pay();
            }
        });
        btnFinishPayment.setOnClickListener(new WeakOnClickListener<CardOneView>(this){
            @Override
            public void onClick(View view) {
                CardOneView.this.finishAction();
            }
        });
        // Called last because clear writes to etCardNumber, which must be found first.
        clear();
    }

    /**
     * Builds two lines, outstanding then paid, each formatted with the currency symbol. The
     * outstanding figure is total minus currentlyPaid, so total 20 and paid 5 shows 15 outstanding
     * and 5 paid.
     */
    private void refreshCurrentlyPaidView() {
        String paid = Service().getString(R.string.payment_cardone_outstanding) + " "
                + String.format(getContext().getString(R.string.currency_format),
                CurrencyProvider.getCurrencySymbol(Service()), total - currentlyPaid)
                + "\n" + Service().getString(R.string.payment_cardone_paid) + " "
                + String.format(getContext().getString(R.string.currency_format),
                CurrencyProvider.getCurrencySymbol(Service()), currentlyPaid);
        paidAmount.setText(paid);
    }

    /**
     * Fetches the card-one status of the active booking. The callback hops to the UI thread
     * because it updates views; only a successful response with status "SUCCESS" replaces
     * currentlyPaid, every other case shows the response as an error. The pay button is re-enabled
     * whatever the outcome.
     */
    private void updateStatus() {
        Integer bookingId = Service().getActiveId();
        Service().API().cardOneStatus(bookingId,
                com.belroNex.DriverMC.R.string.loader_default_title,
                new WeakResponseRunnable<CardoneStatus, CardOneView>(this) {
            @Override
            public void run(final APIResponse<CardoneStatus> response) {
                mParent.get().Service().runOnUiThread(new WeakRunnable<CardOneView>(mParent.get(), response) {
                    @Override
                    public void run() {
                        if ((response != null) && response.succeded()) {
                            if (response.getResponse() != null) {
                                CardoneStatus status = response.getResponse();
                                if ("SUCCESS".equals(status.getStatus())) {
                                    currentlyPaid = status.getTotalPaid();
                                    refreshCurrentlyPaidView();
                                } else {
                                    mParent.get().Service().showError(response);
                                }
                            } else {
                                mParent.get().Service().showError(response);
                            }
                        } else {
                            mParent.get().Service().showError(response);
                        }
                        btnApplyPayment.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * An empty amount field is parsed as 0 rather than throwing; spaces inserted by
     * cardTextWatcher are removed before the card number is sent.
     */
    private void pay() {
        Integer bookingId = Service().getActiveId();

        Float grandTotalPrc = Float.parseFloat("".equals(etAmount.getText().toString().trim())
                ? "0"
                : etAmount.getText().toString().trim());
        String cardNumber = etCardNumber.getText().toString().trim().replace(" ", "");

        // validatePayment returns true when there is an error, so the request is only sent when
        // the check passes.
        if (!validatePayment()) {
            Service().API().cardOnePayment(bookingId,
                    grandTotalPrc, cardNumber,
                    com.belroNex.DriverMC.R.string.loader_default_title,
                    new WeakResponseRunnable<CardoneAuthorize, CardOneView>(this) {
                @Override
                public void run(final APIResponse<CardoneAuthorize> response) {
                    mParent.get().Service().runOnUiThread(new WeakRunnable<CardOneView>(mParent.get(), response) {
                        @Override
                        public void run() {
                            if ((response != null) && response.succeded()) {
                                if (response.getResponse() != null) {
                                    final CardoneAuthorize cardOne = response.getResponse();
                                    if ("SUCCESS".equals(cardOne.getStatus())) {
                                        String amount = String.format(getContext().getString(R.string.currency_format),
                                                CurrencyProvider.getCurrencySymbol(Service()), cardOne.getAmountApproved());

                                        final String message = String.format(Service().getString(R.string.cardone_success_message),
                                                amount, cardOne.getApprovalCode());

                                        // Approved amount adds to what is paid, while the
                                        // remaining balance comes from the server's amount to
                                        // collect.
                                        currentlyPaid += cardOne.getAmountApproved();
                                        outstandingBalance = cardOne.getAmountCollect();
                                        etAmount.setText(String.valueOf(outstandingBalance * 10.0f));
                                        refreshCurrentlyPaidView();
                                        // Switches the active booking account to the configured
                                        // card-one account after any approved payment, partial or
                                        // full.
                                        Service().setActiveBookingAccount(
                                                ClientConfig.getInstance().getCardOneAccount());
                                        // More than a cent left to collect leads to the
                                        // cash-or-card choice; otherwise the payment is treated as
                                        // complete and confirming finishes the flow.
                                        if (cardOne.getAmountCollect() > 0.01) {
                                            finish(message);
                                        } else {
                                            new AlertDialog.Builder(Service())
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .setTitle(R.string.cardone_payment_confirmed)
                                                    .setMessage(message)
                                                    .setPositiveButton(R.string.api_error_ok,
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                    finishAction();
                                                                }
                                                            }).show();
                                        }
                                    } else {
                                        // Server answered but declined: shows its error
                                        // description, and dismissing re-enables the pay button.
                                        new AlertDialog.Builder(Service())
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setTitle(R.string.api_error_title)
                                                .setMessage(cardOne.getErrorDescription())
                                                .setPositiveButton(R.string.api_error_ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        btnApplyPayment.setEnabled(true);
                                                    }
                                                }).show();
                                    }
                                } else {
                                    mParent.get().Service().showError(response);
                                }
                            } else {
                                mParent.get().Service().showError(response);
                            }
                            // Runs after every branch above, including after the dialogs are
                            // shown, so the button is usable again once the response is handled.
                            btnApplyPayment.setEnabled(true);
                        }
                    });
                }
            });
        }
    }

    /**
     * Appends the formatted outstanding balance to the approval message. The positive button leads
     * to a cash confirmation; the negative one clears the card number so another card can be
     * entered.
     */
    private void finish(String message) {
        String amountDue = String.format(getContext().getString(R.string.currency_format),
                CurrencyProvider.getCurrencySymbol(Service()), outstandingBalance);
        String pay = String.format(getContext().getString(R.string.card_one_outstanding_balance), amountDue);
        new AlertDialog.Builder(Service()).setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.card_one_title)
            .setMessage(message + pay)
            .setPositiveButton(R.string.card_one_button_cash, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    areYouSure();
                }
            })
            .setNegativeButton(R.string.card_one_button_cardone, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    etCardNumber.setText("");
                }
            }).show();
    }

    /**
     * Hides the keyboard for both inputs before handing off to the cash-payment finish on the
     * service.
     */
    private void finishAction() {
        Service().hideKeybord(etCardNumber);
        Service().hideKeybord(etAmount);
        Service().finishCashPayment();
        btnApplyPayment.setEnabled(true);
    }

    /**
     * Returns true on error. Only an empty card number is checked; it sets an error on the field
     * and focuses it.
     */
    private boolean validatePayment() {
        clearError();
        boolean isError = false;

        Drawable mErrorImage = getContext().getResources().
                getDrawable(R.drawable.indicator_input_error);
        int w = mErrorImage.getIntrinsicWidth();
        int h = mErrorImage.getIntrinsicHeight();
        mErrorImage.setBounds(0, 0, w, h);

        if ("".equals(etCardNumber.getText().toString().trim())) {
            etCardNumber.setError(Service().getString(R.string.card_one_number_required_error));
            isError = true;
            etCardNumber.requestFocus();
        }

        return isError;
    }

    private void clearError() {
        etCardNumber.setError(null);
    }

    /**
     * Keeps the amount as digits with two implied decimals, in the manner of a cash register
     * entry.
     */
    TextWatcher priceWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // Removed while rewriting so setText below does not re-enter this watcher.
            etAmount.removeTextChangedListener(this);
            if (!s.toString().matches("^\\ (\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})?$")) {
                // Keeps digits only. Typing "1234" gives "12.34"; "5" is padded to "005" and
                // becomes "0.05"; "0012" loses one leading zero to "012" and becomes "0.12".
                String userInput = "" + s.toString().replaceAll("[^\\d]", "");

                StringBuilder cashAmountBuilder = new StringBuilder(userInput);

                // Leading zeros are stripped only while more than three digits remain, so at least
                // "0.0x" survives.
                while (cashAmountBuilder.length() > 3 && cashAmountBuilder.charAt(0) == '0') {
                    cashAmountBuilder.deleteCharAt(0);
                }
                while (cashAmountBuilder.length() < 3) {
                    cashAmountBuilder.insert(0, '0');
                }

                cashAmountBuilder.insert(cashAmountBuilder.length() - 2, '.');
                etAmount.setText(cashAmountBuilder.toString());

                // Cursor goes to the end so further typing keeps appending digits.
                Selection.setSelection(etAmount.getText(), cashAmountBuilder.toString().length());
            }

            etAmount.addTextChangedListener(this);
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Groups card digits in fours with spaces and keeps the cursor in a sensible place when spaces
     * are added or removed.
     */
    TextWatcher cardTextWatcher = new TextWatcher() {
        private boolean spaceDeleted;

        @Override
        public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            // check if a space was deleted
            CharSequence charDeleted = s.subSequence(i, i + i2);
            // Records whether the change removed exactly one space; the count argument is the
            // number of characters being replaced.
            spaceDeleted = " ".equals(charDeleted.toString());
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable et) {
            //disable textwatcher
            etCardNumber.removeTextChangedListener(this);
            // record cursor position before the text is replaced
            int cursorPosition = etCardNumber.getSelectionStart();

            // Rebuilds the text from digits alone, so the user can't place spaces or other
            // characters themselves.
            String text = formatText(et);

            etCardNumber.setText(text);
            //       set the cursor at the last position + the spaces added since the space are always added
            //       before the cursor.
            int addition = text.length() - et.length();
            if (cursorPosition + addition >= 0) {
                etCardNumber.setSelection(cursorPosition + addition);
            }
            // if previous char was space,
            // move the cursor back one to account for deleted space.
            if (spaceDeleted) {
                etCardNumber.setSelection(etCardNumber.getSelectionStart() - 1);
                spaceDeleted = false;
            }

            etCardNumber.addTextChangedListener(this);
        }

        // A space goes before every fourth digit after the first group: "12345678" becomes "1234
        // 5678".
        private String formatText(CharSequence text) {
            StringBuilder formatted = new StringBuilder();
            int count = 0;
            for (int i = 0; i < text.length(); ++i) {
                if (Character.isDigit(text.charAt(i))) {
                    if (count % 4 == 0 && count > 0)
                        formatted.append(" ");

                    formatted.append(text.charAt(i));
                    ++count;
                }
            }

            return formatted.toString();
        }
    };

    /**
     * Resets the totals and card number; the amount field text itself is left as it is.
     */
    private void clear(){
        etCardNumber.setText("");
        outstandingBalance = 0.0f;
        currentlyPaid = 0.0f;
        totalET = "0";
        total = 0f;
    }

    /**
     * Confirmation before finishing with cash; the negative button only dismisses, leaving the
     * user on this view to retry by card.
     */
    public void areYouSure(){
        new AlertDialog.Builder(Service()).setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.card_one_title)
        .setMessage(R.string.card_one_pay_cash)
        .setPositiveButton(R.string.card_one_button_cash, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finishAction();
            }
        })
        .setNegativeButton(R.string.card_one_button_cardone, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * Empty body, so a back press does nothing while this view is handling it.
     */
    @Override
    public void onBackPressed() {
    }
}
