/*
 * Settings screen for choosing the card reader type and running a test transaction against it. A
 * spinner lists every CardReader enum name and writes the choice back through the activity, which
 * then supplies the current CardReaderService so the view can show its device name, if any. The
 * test button fetches that service, registers this view as its listener and starts a small
 * transaction. Status and card callbacks are shown as an icon plus a message. Service callbacks
 * reach the view through weak wrappers and are posted to the UI thread before any widget is
 * touched.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belroNex.CardReader.CardData;
import com.belroNex.CardReader.CardReader;
import com.belroNex.CardReader.CardReaderProvider;
import com.belroNex.CardReader.CardReaderService;
import com.belroNex.CardReader.CardReaderStatus;
import com.belroNex.CardReader.ICardReaderListener;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CardReaderView extends belroNexBaseView implements Spinner.OnItemSelectedListener,
        ICardReaderListener {
    private Button mBackButton;
    private Button mHomeButton;

    private ViewGroup mStatusBox;
    private ViewGroup mDeviceBox;
    private Button mTestButton;
    private TextView mDeviceTextView;
    private TextView mStatusTextView;
    private ImageView mStatusTextIcon;
    /**
     * Set only when a test starts, so onDestroy can unregister this view from the service it
     * listened to.
     */
    private CardReaderService mCardReaderService;

    public CardReaderView(Context context, belroNexActivity service) {
        super(context, service);
    }

    @Override
    public void onInitialize() {
        // NOTE Wire interface components
        setContentView(R.layout.cardreader_settings);
        mBackButton = findView(R.id.cardreader_settings_back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NOTE Go back ...
                onBackPressed();
            }
        });
        mHomeButton = findView(R.id.cardreader_settings_home_button);
        mHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Service().showPreviousView(HomeView.class, CardReaderView.class);
            }
        });

        // The spinner is filled with the enum names and preselected with the provider's current
        // reader. onItemSelected later maps a name back with CardReader.valueOf, so the entries
        // must stay exactly the enum names.
        Spinner spinner = findView(R.id.cardreader_settings_reader);
        if (spinner != null) {
            List<String> spinnerArray = new ArrayList<>();
            CardReader[] readers = CardReader.values();
            for (CardReader reader : readers) {
                spinnerArray.add(reader.name());
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                    getContext(), android.R.layout.simple_spinner_item, spinnerArray);
            spinnerArrayAdapter.
                    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerArrayAdapter);
            spinner.setSelection(spinnerArray.indexOf(CardReaderProvider.getCardReader().name()));
            spinner.setOnItemSelectedListener(this);
        }

        mStatusBox = findView(R.id.cardreader_settings_reader_status_box);
        mStatusTextView = findView(R.id.cardreader_settings_reader_status);
        mStatusTextIcon = findView(R.id.cardreader_settings_reader_status_image);
        mDeviceBox = findView(R.id.cardreader_settings_reader_name_box);
        mDeviceTextView = findView(R.id.cardreader_settings_reader_name);
        mTestButton = findView(R.id.cardreader_settings_test_button);
        mTestButton.setOnClickListener(new WeakOnClickListener<CardReaderView>(this) {
            @Override
            public void onClick(View v) {
                View().startTest();
            }
        });
    }

    /**
     * getCardReader delivers the service through a callback. The hop to runOnUiThread is needed
     * because startTestTransaction changes view visibility and text.
     */
    private void startTest() {
        Service().getCardReader(new WeakObjectRunnable<CardReaderView, CardReaderService>(this) {
            @Override
            public void run(CardReaderService data) {
                Service().runOnUiThread(new WeakRunnable<CardReaderView>(mParent.get(), data) {
                    @Override
                    public void run() {
                        mParent.get().startTestTransaction((CardReaderService) mData);
                    }
                });
            }
        });
    }

    /**
     * The status box shows Connecting before the transaction starts, until the service reports its
     * own status. The transaction ID is a random UUID with its dashes stripped, giving 32
     * hexadecimal characters, and the amount is 1.0.
     */
    private void startTestTransaction(CardReaderService service) {
        showStatusUI();
        mCardReaderService = service;
        service.addListener(this);
        service.startTransaction(1.0, UUID.randomUUID().toString().replace("-", ""));
    }

    private void showStatusUI() {
        mStatusBox.setVisibility(View.VISIBLE);
        updateStatusUI(CardReaderStatus.Connecting, Service().getString(R.string.cardreader_connecting));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When hideHomeButton is true the home button is set to GONE. The device section is then
     * refreshed from the activity's current reader.
     */
    public void show(boolean hideHomeButton) {
        mHomeButton.setVisibility(hideHomeButton ? View.GONE : View.VISIBLE);
        updateCardreaderUI();
    }

    private void updateCardreaderUI() {
        Service().getCardReader(new WeakObjectRunnable<CardReaderView, CardReaderService>(this) {
            @Override
            public void run(CardReaderService data) {
                setUI(data != null ? data.getDeviceName() : null);
            }
        });
    }

    /**
     * The name travels into the UI-thread runnable as its data and is cast back to String in run.
     */
    private void setUI(String name) {
        Service().runOnUiThread(new WeakRunnable<CardReaderView>(this, name) {
            @Override
            public void run() {
                mParent.get().showUIInternal((String) mData);
            }
        });
    }

    /**
     * A null name means no device is known, so the test button and device box are hidden and no
     * test can start. The status box is hidden on each refresh, which clears any earlier test
     * status.
     */
    private void showUIInternal(String name) {
        mStatusBox.setVisibility(View.GONE);
        mDeviceTextView.setText(name);
        mTestButton.setVisibility(name == null ? View.GONE : View.VISIBLE);
        mDeviceBox.setVisibility(name != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Any failure, such as valueOf rejecting a name that is not an enum constant, is printed and
     * the selection is ignored.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
        try {
            CardReader newReader = CardReader.valueOf((String)parent.getItemAtPosition(i));
            setCardReader(newReader);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The choice is saved first so the refresh that follows reads the newly selected reader.
     */
    private void setCardReader(CardReader newReader) {
        Service().setCardReader(newReader);
        updateCardreaderUI();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // With no selection the reader falls back to CardReader.None.
        setCardReader(CardReader.None);
    }

    /**
     * The update is posted to the UI thread because it changes widgets. The final parameters are
     * captured by the runnable.
     */
    @Override
    public void onStatus(final CardReaderStatus status, final String message) {
        Service().runOnUiThread(new WeakRunnable<CardReaderView>(this) {
            @Override
            public void run() {
                mParent.get().updateStatusUI(status, message);
            }
        });
    }

    private void updateStatusUI(CardReaderStatus status, String message) {
        mStatusTextIcon.setImageResource(getStatusIcon(status));
        mStatusTextView.setText(message);
    }

    /**
     * Failure and disconnect states map to the decline image. Swipe and card-detected states map
     * to the present-card image, and connection states to the Bluetooth status image. Message maps
     * to 0, and every other status, including None, maps to the approved image.
     */
    private int getStatusIcon(CardReaderStatus status) {
        int res = 0;
        switch (status) {
            case Error:
            case Disconnected:
            case RetryableError:
                res = R.drawable.payment_device_decline;
                break;
            case Message:
                res = 0;
                break;
            case WaitingSwipe:
            case CardDetected:
                res = R.drawable.payment_device_present_card;
                break;
            case Connected:
            case Connecting:
                res = R.drawable.payment_device_bt_status;
                break;
            default:
                res = R.drawable.payment_device_approved;
                break;
        }

        return res;
    }

    @Override
    public void onDestroy() {
        // The reader keeps its listeners, so this view is removed from it before it goes.
        if (mCardReaderService != null)
            mCardReaderService.removeListener(this);
        mCardReaderService = null;
        super.onDestroy();
    }

    /**
     * A read card is reported as status None, which getStatusIcon maps to the approved image,
     * together with the success text.
     */
    @Override
    public void onCardData(CardData card) {
        onStatus(CardReaderStatus.None,
                Service().getString(R.string.cardreader_success));
    }
}
