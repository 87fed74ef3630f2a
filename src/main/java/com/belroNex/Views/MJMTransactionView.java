/*
 * Runs a payment screen that either charges an amount for a trip or only checks a card, taking the
 * card from a reader or from typed input. show() resets all state, then the Pay/Check button calls
 * action(), which validates the form. It then either waits for reader callbacks (onStatus,
 * onCardData) or goes straight to actionInternal(), which calls check() and/or pay() against the
 * API. API and reader results are posted to the UI thread, where successes are added to
 * mTransactions. finish() or onBackPressed() hands that list to the caller's callback.
 * mCardreaderTransactionStarted gates every reader-driven UI update and is cleared by show(), back
 * and card arrival.
 */
package com.belroNex.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Transaction;
import com.belroNex.API.Entities.Type;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.CardReader.CardData;
import com.belroNex.CardReader.CardReader;
import com.belroNex.CardReader.CardReaderProvider;
import com.belroNex.CardReader.CardReaderService;
import com.belroNex.CardReader.CardReaderStatus;
import com.belroNex.CardReader.ICardReaderListener;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.View.base.CurrencyProvider;
import com.belroNex.Widgets.CreditCardEditText;
import com.belroNex.Widgets.PriceEditText;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.domain.payment.TransactionResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MJMTransactionView extends belroNexBaseView implements ICardReaderListener {

    private TextView mTitleView;
    private CreditCardEditText mCardNumberEdit;
    private PriceEditText mAmoutEditText;
    private Button mBackButton;
    private Button mFinishButton;
    private Button mPayButton;
    private Button mRetryButton;
    private Drawable mErrorDrawable;
    private EditText mPassengersEditText;
    private ViewGroup mTransactionGroup;
    private ViewGroup mAmontGroup;
    private ViewGroup mAmontInfoGroup;
    private ImageView mStatusInfoImage;
    private TextView mStatusInfoText;
    private TextView mAmontInfoView;
    private ViewGroup mStatusInfoView;
    /**
     * True while the status panel replaces the form; onBackPressed() uses it to return to the form
     * instead of leaving the screen.
     */
    private boolean mStatusInfoVisible;
    private TextView mAmontRemainingButton;
    /**
     * mTotal and mTotalPaid are in currency units, not cents; show() divides the integer inputs by
     * 100.
     */
    private double mTotal;
    private double mTotalPaid;
    private ObjectRunnable<TransactionResult[]> mCallback;
    private Type mType;
    private String mTripID;
    private boolean mCheckOnly;
    /**
     * When true, a successful check() goes on to call pay(); set from !reValidate in show() and
     * forced false when a saved transaction is supplied.
     */
    private boolean mNeedsCheck;
    private CardReaderService mCardReaderService;
    /**
     * A previously stored result passed to show(); while non-null, action() skips the card reader
     * and uses the stored or typed card.
     */
    private TransactionResult mSavedTransaction;
    /**
     * Card read by the reader or taken from the saved transaction; when present it is preferred
     * over the typed number in getData() and in the recorded results.
     */
    private CardData mCardData;
    /**
     * Successful results of this session in order; handed to mCallback as an array, or null if
     * empty.
     */
    private ArrayList<TransactionResult> mTransactions = new ArrayList<TransactionResult>();
    /**
     * Set when a reader transaction is requested and cleared by show(), back, or card arrival;
     * reader callbacks are ignored while it is false.
     */
    private boolean mCardreaderTransactionStarted;

    public MJMTransactionView(Context context, belroNexActivity parent) {
        super(context, parent);
    }

    @Override
    protected void onInitialize() {

        setContentView(R.layout.mjm_transaction);
        // Bounds are set explicitly so the drawable has a size.
        mErrorDrawable = getContext().getResources().getDrawable(R.drawable.indicator_input_error);
        mErrorDrawable.setBounds(0, 0, mErrorDrawable.getIntrinsicWidth(), mErrorDrawable.getIntrinsicHeight());

        mTitleView = (TextView) findView(R.id.mjm_transaction_title);
        mCardNumberEdit = (CreditCardEditText) findView(R.id.mjm_transaction_card_number);
        mAmoutEditText = (PriceEditText) findView(R.id.mjm_transaction_amount);
        mAmontGroup = (ViewGroup) findView(R.id.mjm_transaction_amount_box);
        mAmontRemainingButton = (TextView) findView(R.id.mjm_transaction_amount_remaining);
        // Every click listener forwards to this view through the reference the listener holds, not
        // through the enclosing instance.
        mAmontRemainingButton.setOnClickListener(new WeakOnClickListener<MJMTransactionView>(MJMTransactionView.this) {

            @Override
            public void onClick(View v) {
                mView.get().fillRemaining();
            }
        });
        mAmontInfoGroup = (ViewGroup) findView(R.id.mjm_transaction_amount_info_box);
        mAmontInfoView = (TextView) findView(R.id.mjm_transaction_amount_info);
        mStatusInfoImage = (ImageView) findView(R.id.mjm_transaction_status_icon);
        mStatusInfoText = (TextView) findView(R.id.mjm_transaction_status_info);
        mStatusInfoView = (ViewGroup) findView(R.id.mjm_transaction_status_info_box);
        mTransactionGroup = (ViewGroup) findView(R.id.mjm_transaction_box);
        mPassengersEditText = (EditText) findView(R.id.mjm_transaction_passengers);

        mBackButton = (Button) findView(R.id.mjm_transaction_back);
        mBackButton.setOnClickListener(new WeakOnClickListener<MJMTransactionView>(MJMTransactionView.this) {

            @Override
            public void onClick(View v) {
                mView.get().onBackPressed();
            }
        });
        // Pressing done on the passengers field submits the form the same way as the Pay/Check
        // button.
        mPassengersEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 6 is the IME "done" action
                if (actionId == 6) {
                    action();
                    return true;
                }
                return false;
            }
        });
        mFinishButton = (Button) findView(R.id.mjm_transaction_finish);
        mFinishButton.setOnClickListener(new WeakOnClickListener<MJMTransactionView>(MJMTransactionView.this) {

            @Override
            public void onClick(View v) {
                mView.get().finish();
            }
        });
        mPayButton = (Button) findView(R.id.mjm_transaction_action);
        mPayButton.setOnClickListener(new WeakOnClickListener<MJMTransactionView>(MJMTransactionView.this) {

            @Override
            public void onClick(View v) {
                mView.get().action();
            }
        });
        mRetryButton = (Button) findView(R.id.mjm_transaction_retry);
        mRetryButton.setOnClickListener(new WeakOnClickListener<MJMTransactionView>(MJMTransactionView.this) {

            @Override
            public void onClick(View v) {
                mView.get().retry();
            }
        });
    }

    /**
     * Only meaningful after a reader transaction was requested; re-runs action(), which asks for
     * the reader again when no card has been typed.
     */
    private void retry() {
        if (mCardreaderTransactionStarted)
            action();
    }

    @SuppressWarnings("unchecked")
    private void finish() {
        if (Service() != null && Service().isMeterActiveView())
            Service().setDisableShowMeterTimer(false);

        Service().showPreviousView(
                !Service().isMeterAvailable() ? ActiveBookingView.class : ActiveBookingMeterView.class,
                MJMTransactionView.class);
        if (mCallback != null) {
            TransactionResult[] result = null;
            if (mTransactions.size() > 0) {
                result = new TransactionResult[mTransactions.size()];
                mTransactions.toArray(result);
            }
            mCallback.run(result);
        }
    }

    /**
     * Puts the whole outstanding amount into the amount field, e.g. total 20.00 with 5.00 paid
     * fills 15.00.
     */
    private void fillRemaining() {
        mAmoutEditText.setPrice(getRemainingPrice());
    }

    /**
     * After validation, the reader path is taken only when there is no saved transaction, a reader
     * type is configured and no card number was typed. The reader is obtained asynchronously and
     * startTransaction() runs when it arrives. Any other case goes straight to processing with the
     * typed or saved card.
     */
    private void action() {
        hideKeybord();
        if (!hasErrors()) {
            if (mSavedTransaction == null
                    && CardReaderProvider.getCardReader() != CardReader.None
                    && !hasCardNumber()) {
                // Detaches any earlier reader so this view is not registered twice.
                clearCardReader();
                Service().getCardReader(
                        new WeakObjectRunnable<MJMTransactionView, CardReaderService>(MJMTransactionView.this) {

                            @Override
                            public void run(CardReaderService reader) {
                                mParent.get().startTransaction(reader);
                            }
                        });
            } else
                actionInternal();
        }
    }

    private boolean hasCardNumber() {
        // A null or empty card value counts as no card.
        String card = mCardNumberEdit.getCard();
        return card != null && card.length() > 0;
    }

    /**
     * Unregisters this listener so a released reader no longer delivers status or card events
     * here.
     */
    private void clearCardReader() {
        if (mCardReaderService != null) {
            mCardReaderService.removeListener(this);
            mCardReaderService = null;
        }
    }

    /**
     * Sets the started flag before registering, so status callbacks that arrive right away are not
     * dropped by updateStatus(). The reader gets a fixed amount and a fresh 32-character hex id
     * made from a UUID with its dashes removed.
     */
    private void startTransaction(CardReaderService reader) {
        mCardreaderTransactionStarted = true;
        mCardReaderService = reader;

        mCardReaderService.addListener(this);
        mCardReaderService.startTransaction(1.0, UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * Hides the action button and shows a processing panel, then dispatches. Check-only mode runs
     * just check(). Otherwise mNeedsCheck decides between check() followed by pay(), or pay()
     * alone; the latter is the case when a saved transaction exists.
     */
    private void actionInternal() {
        mPayButton.setVisibility(View.GONE);
        showStatusInfo(R.drawable.payment_device_processing,
                Service().getString(R.string.mjm_transaction_processing));
        if (mCheckOnly)
            check();
        else {
            if (mNeedsCheck)
                check();
            else
                pay();
        }
    }

    private void pay() {
        // Passengers defaults to 0 when the field is not a valid integer; the value is only passed
        // through to the success display and result.
        int passengers = 0;
        try {
            passengers = Integer.parseInt(mPassengersEditText.getText().toString());
        } catch (NumberFormatException e) {
        }
        // Uses the last GPS fix, unlike check(), which uses the arrival location.
        JSONObject data = getData(false);
        Transaction transaction = new Transaction();
        transaction.setAmount(mAmoutEditText.getPrice());
        transaction.setExtra(data);
        transaction.setSchema(mType.getAccountRef());
        final int finalPassengers = passengers;
        // The callback may run off the UI thread; showSuccess/showError post their work to the UI
        // thread. A null response is treated as an error with no description, so the generic error
        // text is shown.
        Service().API().saveTransaction(mTripID,  transaction, 0,
                new WeakResponseRunnable<Transaction, MJMTransactionView>(this) {

                    @Override
                    public void run(APIResponse<Transaction> response) {
                        if (response != null && response.succeded())
                            mParent.get().showSuccess(response.getResponse(), finalPassengers);
                        else
                            mParent.get().showError(
                                    response != null ? response.getActionErrorDescription() : null);
                    }
                });
    }

    /**
     * Builds the extra JSON payload; arrived chooses between the active request's arrival location
     * and the last GPS fix. Coordinates are stored as strings and omitted when no location is
     * known. Expiry is the card's month concatenated with its year, or the current date as MMyy
     * when the card has no expiry year. A JSONException is only logged, so a partly filled object
     * can be returned.
     */
    private JSONObject getData(boolean arrived) {
        JSONObject data = new JSONObject();
        try {
            // Reader card data wins over the typed number; track2 is added only when the reader
            // provided it.
            data.put("card",
                    mCardData != null ? mCardData.getCardNumber() : mCardNumberEdit.getCard());
            if (mCardData != null && mCardData.getTrack2() != null)
                data.put("track2", mCardData.getTrack2());
            data.put("passengers", mPassengersEditText.getText().toString());
            Location location = arrived ? Service().getActiveRequestArrivedLocation() : Service()
                    .GPS().getLastLocation();
            if (location != null) {
                data.put("lat", Double.toString(location.getLatitude()));
                data.put("lng", Double.toString(location.getLongitude()));
            }
            data.put("mileage", mPassengersEditText.getText().toString());
            if (mCardData != null && mCardData.getExpiryYear() != null)
                data.put("expiry", mCardData.getExpiryMonth() + mCardData.getExpiryYear());
            else {
                SimpleDateFormat df = new SimpleDateFormat("MMyy");
                data.put("expiry", df.format(Calendar.getInstance().getTime()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Same payload as pay() but without an amount. On success it chains into pay() when
     * mNeedsCheck is set, otherwise it shows the check result, e.g. a balance in check-only mode.
     */
    private void check() {
        int passengers = 0;
        try {
            passengers = Integer.parseInt(mPassengersEditText.getText().toString());
        } catch (NumberFormatException e) {
        }
        JSONObject data = getData(true);
        Transaction transaction = new Transaction();
        transaction.setExtra(data);
        transaction.setSchema(mType.getAccountRef());
        final int finalPassengers = passengers;
        Service().API().checkTransaction(mTripID, transaction, 0,
                new WeakResponseRunnable<Transaction, MJMTransactionView>(this) {

                    @Override
                    public void run(APIResponse<Transaction> response) {
                        if (response != null && response.succeded()) {
                            if (mParent.get().mNeedsCheck)
                                mParent.get().pay();
                            else
                                mParent.get().showSuccess(response.getResponse(), finalPassengers);
                        } else
                            mParent.get().showError(
                                    response != null ? response.getActionErrorDescription() : null);
                    }
                });
    }

    /**
     * Validates card, amount and passengers, marking each bad field and moving focus to the first
     * one found, in that order. Returns true when any field failed.
     */
    private boolean hasErrors() {
        boolean hasError = false;
        boolean focused = false;

        // A typed card is required when no reader is configured, or when a saved transaction
        // exists without card data. Only an empty string fails here; a null value passes.
        if (CardReaderProvider.getCardReader() == CardReader.None || (mSavedTransaction != null && mCardData == null)) {
            String card = mCardNumberEdit.getCard();
            if (card != null && card.length() == 0) {
                mCardNumberEdit.setError(Service().getString(
                        R.string.mjm_transaction_card_number_required_error));
                focused = true;
                mCardNumberEdit.requestFocus();
                hasError = true;
            }
        }
        // Amount is validated only when paying. Zero fails, and so does anything above the
        // remaining price, e.g. 20.00 entered with 15.00 outstanding.
        if (!mCheckOnly) {
            double amount = mAmoutEditText.getPrice();
            if (amount == 0) {
                mAmoutEditText.setError(Service().getString(
                        R.string.mjm_transaction_amount_required_error));
                if (focused)
                    hasError = true;
                else {
                    mAmoutEditText.requestFocus();
                    focused = true;
                    hasError = true;
                }
            } else {
                if (amount > getRemainingPrice()) {
                    mAmoutEditText.setError(
                            Service().getString(R.string.mjm_transaction_amount_exceded_error));
                    if (focused)
                        hasError = true;
                    else {
                        mAmoutEditText.requestFocus();
                        focused = true;
                        hasError = true;
                    }
                }
            }
        }
        // The passengers field is required in both modes; focus moves here only if no earlier
        // field took it.
        String passengers = mPassengersEditText.getText().toString().trim();
        if (passengers != null && passengers.length() == 0) {
            mPassengersEditText.setError(Service().getString(
                    R.string.mjm_transaction_passengers_required_error));
            if (!focused)
                mPassengersEditText.requestFocus();
            hasError = true;

        }

        return hasError;
    }

    private double getRemainingPrice() {
        return (mTotal - mTotalPaid);
    }

    /**
     * Leaving also cancels reader handling by clearing the started flag. If a status panel is
     * showing, back only restores the form so the user can try again or enter a new payment.
     * Otherwise it leaves the screen, reports results or null, and re-enables the meter timer.
     */
    @Override
    public void onBackPressed() {
        mCardreaderTransactionStarted = false;
        if (mStatusInfoVisible)
            prepareUI();
        else {
            super.onBackPressed();
            if (mCallback != null) {
                TransactionResult[] result = null;
                if (mTransactions.size() > 0) {
                    result = new TransactionResult[mTransactions.size()];
                    mTransactions.toArray(result);
                }
                mCallback.run(result);
            }
            if (Service() != null && Service().isMeterActiveView())
                Service().setDisableShowMeterTimer(false);

        }
    }

    private void hideStatusInfo() {
        mStatusInfoVisible = false;
        mStatusInfoView.setVisibility(View.GONE);
        mTransactionGroup.setVisibility(View.VISIBLE);
    }

    /**
     * total is the outstanding amount in cents and totalPaid the cents already paid, so mTotal
     * becomes their sum. E.g. total 1500 and totalPaid 500 give mTotal 20.00 and mTotalPaid 5.00,
     * leaving 15.00. The UI is reset before the saved transaction's card and passengers are filled
     * in, so clearUI() does not wipe them.
     */
    public void show(String tripID, int total, int totalPaid, Type type, boolean reValidate,
            TransactionResult transaction, int passengers,
            ObjectRunnable<TransactionResult[]> callback) {
        mCheckOnly = reValidate;
        mTripID = tripID;
        mTotal = (total + totalPaid) / 100.0;
        mTotalPaid = totalPaid / 100.0;
        mType = type;
        mCallback = callback;
        mTransactions.clear();
        mCardreaderTransactionStarted= false;
        mCardData = null;
        clearUI();
        prepareUI();
        // Fresh charges are checked before payment; this is overridden below when a saved
        // transaction is given.
        mNeedsCheck = !reValidate;

        mSavedTransaction = transaction;
        if (transaction != null) {
            mCardData = transaction.getCardData();
            mNeedsCheck = false;
            // The typed number is restored only when there is no reader data to use instead.
            if (mCardData == null)
                mCardNumberEdit.setCard(transaction.getCardNumber());
            mPassengersEditText.setText(Integer.toString(transaction.getPassengers()));
            mAmoutEditText.requestFocus();
        } else if (passengers > 0)
            mPassengersEditText.setText(Integer.toString(passengers));
    }

    private void hideKeybord() {
        Service().hideKeybord(mAmoutEditText);
        Service().hideKeybord(mCardNumberEdit);
        Service().hideKeybord(mPassengersEditText);
    }

    @SuppressWarnings("deprecation")
    private void prepareUI() {
        mFinishButton.setVisibility(View.GONE);
        mAmontGroup.setVisibility(mCheckOnly ? View.GONE : View.VISIBLE);
        mAmontInfoGroup.setVisibility(mCheckOnly ? View.GONE : View.VISIBLE);
        mPayButton.setText(mCheckOnly ? R.string.mjm_transaction_check
                : R.string.mjm_transaction_pay);
        mPayButton.setVisibility(View.VISIBLE);
        mBackButton.setText(R.string.mjm_transaction_back);
        mBackButton.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.GONE);
        mAmoutEditText.setHint(String.format(getContext().getString(R.string.currency_format),
                CurrencyProvider.getCurrencySymbol(Service()), 0.0));
        hideStatusInfo();
        setAmountInfo();
    }

    private void setAmountInfo() {
        // Two lines, total and already paid, each formatted with the currency symbol.
        String info = String.format("%s %s\n%s %s",
                Service().getString(R.string.mjm_transaction_total),
                String.format(getContext().getString(R.string.currency_format),
                        CurrencyProvider.getCurrencySymbol(Service()), mTotal),
                Service().getString(R.string.mjm_transaction_paid),
                String.format(getContext().getString(R.string.currency_format),
                        CurrencyProvider.getCurrencySymbol(Service()), mTotalPaid));
        mAmontInfoView.setText(info);
    }

    /**
     * API callbacks are not guaranteed to be on the UI thread, so the message is passed through
     * the runnable and applied there.
     */
    private void showError(String result) {
        Service().runOnUiThread(new WeakRunnable<MJMTransactionView>(this, result) {

            @Override
            public void run() {
                mParent.get().showErrorInternal((String) mData);
            }
        });
    }

    private void showErrorInternal(String result) {
        // Falls back to a generic error text when the API gave no description; only back stays
        // available.
        showStatusInfo(R.drawable.payment_device_decline, result != null ? result : Service()
                .getString(R.string.mjm_transaction_error));
        mPayButton.setVisibility(View.GONE);
        mFinishButton.setVisibility(View.GONE);
        mBackButton.setVisibility(View.VISIBLE);
    }

    /**
     * Posts to the UI thread carrying the transaction as the runnable's data and the passengers as
     * a captured value.
     */
    private void showSuccess(Transaction result, int passengers) {
        Service().runOnUiThread(new WeakRunnable<MJMTransactionView>(this, result) {

            @Override
            public void run() {
                mParent.get().showSuccessInternal((Transaction) mData, passengers);
            }
        });
    }

    /**
     * Expiry month and year come from reader data only when it has an expiry year; otherwise the
     * current MM and yy are used. This matches the fallback in getData(). The card number prefers
     * reader data over the typed field.
     */
    private void showSuccessInternal(Transaction transaction, int passengers) {
        hideKeybord();
        DateFormat df = new SimpleDateFormat("yy");
        String year = mCardData != null && mCardData.getExpiryYear() != null ? mCardData
                .getExpiryYear() : df.format(Calendar.getInstance().getTime());
        df = new SimpleDateFormat("MM");
        String month = mCardData != null && mCardData.getExpiryYear() != null ? mCardData
                .getExpiryMonth() : df.format(Calendar.getInstance().getTime());
        String cardNumber = mCardData != null && mCardData.getCardNumber() != null ? mCardData
                .getCardNumber() : mCardNumberEdit.getCard();

        String info;
        // In check-only mode the result is recorded and its balance shown, with finish relabelled
        // to use the card; mTotalPaid is not changed.
        if (mCheckOnly) {
            TransactionResult trResult = new TransactionResult(mType, transaction.getAmout(),
                    cardNumber, month, year, passengers, mCardData);
            mTransactions.add(trResult);
            double balance = transaction.getData() != null ? transaction.getData().getBalance() : 0;
            info = String.format(
                    "%s %s",
                    Service().getString(R.string.mjm_transaction_balabce_label),
                    String.format(getContext().getString(R.string.currency_format),
                            ClientConfig.getInstance().getCurrencySymbol(), balance));
            mFinishButton.setText(R.string.mjm_transaction_use);
            mFinishButton.setVisibility(View.VISIBLE);
            mBackButton.setVisibility(View.VISIBLE);
            mPayButton.setVisibility(View.GONE);
        } else {
            // The balance defaults to 0 when the response carries no data.
            double balance = transaction.getData() != null ? transaction.getData().getBalance() : 0;
            info = String
                    .format(Service().getString(R.string.mjm_transaction_paid_label),
                            String.format(
                                    getContext().getString(R.string.currency_format),
                                    ClientConfig.getInstance().getCurrencySymbol(),
                                    transaction.getAmout()),
                            transaction.getAuthcode(), String.format(
                                    getContext().getString(R.string.currency_format),
                                    ClientConfig.getInstance().getCurrencySymbol(), balance));
            // A paid amount reduces what is left. The form is cleared for another payment and back
            // is relabelled for a new one, then hidden once everything is paid, e.g. paying 15.00
            // of a 20.00 total with 5.00 already paid.
            mTotalPaid += transaction.getAmout();
            TransactionResult trResult = new TransactionResult(mType, transaction.getAmout(),
                    cardNumber, month, year, passengers, mCardData);
            mTransactions.add(trResult);
            clearUI();
            mFinishButton.setText(R.string.mjm_transaction_finish);
            mFinishButton.setVisibility(View.VISIBLE);
            mBackButton.setText(R.string.mjm_transaction_new);
            if (mTotal <= mTotalPaid)
                mBackButton.setVisibility(View.GONE);
            mPayButton.setVisibility(View.GONE);
        }
        showStatusInfo(R.drawable.payment_device_approved, info);
    }

    /**
     * Switches from the form to the status panel and marks it visible, which changes what back
     * does.
     */
    private void showStatusInfo(int icon, String info) {
        mStatusInfoVisible = true;
        mStatusInfoImage.setImageResource(icon);
        mStatusInfoText.setText(info);
        mStatusInfoView.setVisibility(View.VISIBLE);
        mTransactionGroup.setVisibility(View.GONE);
    }

    private void clearUI() {
        mCardNumberEdit.clear();
        mCardNumberEdit.setError(null);
        mAmoutEditText.clear();
        mAmoutEditText.setError(null);
        // Passengers default to 1 after each reset.
        mPassengersEditText.setText("1");
        mPassengersEditText.setError(null);
    }

    @Override
    public int getPrioriy() {
        return 3;
    }

    @Override
    public void onDestroy() {
        // Detaches the reader and all click listeners. mTransactions is set to null, so show()
        // must not be called on this view afterwards, since it clears that list.
        clearCardReader();
        if (mBackButton != null)
            mBackButton.setOnClickListener(null);
        mBackButton = null;
        if (mFinishButton != null)
            mFinishButton.setOnClickListener(null);
        mFinishButton = null;
        if (mPayButton != null)
            mPayButton.setOnClickListener(null);
        mPayButton = null;
        if (mRetryButton != null)
            mRetryButton.setOnClickListener(null);
        mRetryButton = null;

        if (mAmontRemainingButton != null)
            mAmontRemainingButton.setOnClickListener(null);
        mAmontRemainingButton = null;

        mErrorDrawable = null;
        if (mTransactions != null)
            mTransactions.clear();
        mTransactions = null;
        super.onDestroy();

    }

    /**
     * Reader callbacks may come from a non-UI thread, so the views are updated on the UI thread.
     */
    @Override
    public void onStatus(final CardReaderStatus status, final String info) {
        Service().runOnUiThread(new WeakRunnable<MJMTransactionView>(this) {
            @Override
            public void run() {
                // The status is applied on the UI thread through the runnable's reference to this
                // view.
                mParent.get().updateStatus(status, info);
            }
        });
    }

    /**
     * Ignored unless a reader transaction is in progress, so late events after back or card
     * arrival leave the UI alone. Back is hidden while the status is None, which cardData() uses
     * during processing. Retry appears only for retryable errors and disconnection.
     */
    private void updateStatus(CardReaderStatus status, String info) {
        if (!mCardreaderTransactionStarted)
            return;
        mPayButton.setVisibility(View.GONE);
        mFinishButton.setVisibility(View.GONE);
        mBackButton.setVisibility(status == CardReaderStatus.None ? View.GONE : View.VISIBLE);
        mRetryButton
                .setVisibility(status == CardReaderStatus.RetryableError
                        || status == CardReaderStatus.Disconnected ? View.VISIBLE : View.GONE);
        showStatusInfo(getStatusIcon(status), info);
    }

    private boolean cardReaderStatusShowBack(CardReaderStatus status) {
        return status == CardReaderStatus.RetryableError
                || status == CardReaderStatus.Error
                || status == CardReaderStatus.Disconnected
                || status == CardReaderStatus.WaitingSwipe
                || status == CardReaderStatus.CardDetected;
    }

    /**
     * Error-like states share the decline icon, connection states the bluetooth icon and
     * card-waiting states the present-card icon. Message returns 0, and any other status falls
     * through to the processing icon.
     */
    private int getStatusIcon(CardReaderStatus status) {
        switch (status) {
            case Disconnected:
            case Error:
            case RetryableError:
                return R.drawable.payment_device_decline;
            case Connected:
            case Connecting:
                return R.drawable.payment_device_bt_status;
            case CardDetected:
            case WaitingSwipe:
                return R.drawable.payment_device_present_card;

            case Message:
                return 0;
        }
        return R.drawable.payment_device_processing;

    }

    @Override
    public void onCardData(final CardData data) {
        // Unregisters before posting, so no further reader events reach this view once a card is
        // read.
        clearCardReader();
        Service().runOnUiThread(new WeakRunnable<MJMTransactionView>(this, data) {
            @Override
            public void run() {
                mParent.get().cardData((CardData) mData);
            }
        });
    }

    /**
     * Runs on the UI thread and does nothing if the transaction was cancelled meanwhile. It stores
     * the card and clears the flag before actionInternal(), so later reader events and retry()
     * have no effect while the API call runs.
     */
    private void cardData(CardData data) {
        if (!mCardreaderTransactionStarted)
            return;
        updateStatus(CardReaderStatus.None,
                Service().getString(R.string.mjm_transaction_processing));
        mCardData = data;
        mCardreaderTransactionStarted = false;
        actionInternal();
    }

    private void showReaderInfo(int icon, String info, boolean showBack) {
    }

}
