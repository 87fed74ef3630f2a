/*
 * Connects the app's generic meter manager to a Galsaren Bluetooth taxi meter through
 * BluetoothMeterService. Messages from the service reach mBMSHandler, which turns connection
 * changes, device names, broadcasts, data and errors into onStatus, onStateChanged, onRunningData,
 * onData and onError calls. connect() either reconnects to the address saved for getName() or
 * starts discovery through BluetoothDevices. Discovery reports back through deviceSelected, which
 * saves the address and connects. mRetries counts failures and can make connect() switch to
 * discovery. initialize must run before connect or disconnect, because only it creates
 * mBluetoothDevices.
 */
package com.belroNex.Util.Meter.GalsarenOld;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ca.galsaren.meter.BluetoothMeterService;
import ca.galsaren.meter.enums.BroadcastType;
import ca.galsaren.meter.enums.DataType;
import ca.galsaren.meter.enums.MeterState;
import ca.galsaren.meter.enums.MeterStatus;
import ca.galsaren.meter.users.CreditCard;
import ca.galsaren.meter.users.TripInfo;

import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.PaymentType;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Meter.MeterType;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterError;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.bluetooth.BluetoothDevices;
import com.belroNex.Util.bluetooth.IBluetoothDevicesRunnable;
import com.belroNex.Widgets.belroNexAlertDialog;

import java.util.UUID;

public class belroNexMeterManagerInstance extends belroNexMeterManager implements IBluetoothDevicesRunnable {

    private static final String TAG = belroNexMeterManagerInstance.class.getSimpleName();

    /**
     * Created in ensureMeterService with mBMSHandler, so every message the service sends comes
     * back through that handler; it stays null until initialize runs.
     */
    BluetoothMeterService mBluetoothMeterService;
    private BluetoothDevices mBluetoothDevices;
    /**
     * Goes up on a disconnected state, on a device whose name lacks both accepted prefixes, and on
     * error codes 1 or 2; connect() resets it only once it exceeds 3 and an address is saved.
     */
    private int mRetries = 0;

    /**
     * Built on getPostLooper(), so handleMessage runs on that looper's thread, not the service's.
     */
    private final Handler mBMSHandler = new Handler(getPostLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothMeterService.MESSAGE_STATE_CHANGE:
                    // connection state change, arg1: 0 disconnected, 1 connecting, 2 connected

                    if (msg.arg1 == 0)
                        mRetries++;

                    // State 2 is not forwarded here: CONNECTED is reported only from
                    // MESSAGE_DEVICE_NAME, after the name check, so a link to some other device
                    // never counts as connected.
                    if ((msg.arg1 == 0) ||
                            (msg.arg1 == 1)) {
                        belroNexMeterConnectionStatus status = toStatus(msg.arg1);
                        belroNexMeterManagerInstance.this.onStatus(status);
                    }

                    break;

                case BluetoothMeterService.MESSAGE_DEVICE_NAME:
                    // device selected; only Galsaren / TMPIM devices count as connected

                    String device_name = msg.getData().getString("device_name");

                    // A device that fails the prefix check counts as a retry and is reported as
                    // DISCONNECTED, even though the Bluetooth link itself came up.
                    if (!device_name.startsWith("GALSAREN") && !device_name.startsWith("TMPIM"))
                        mRetries++;

                    belroNexMeterConnectionStatus status = !device_name.startsWith("GALSAREN") && !device_name.startsWith("TMPIM") ?
                                                                belroNexMeterConnectionStatus.DISCONNECTED :
                                                                belroNexMeterConnectionStatus.CONNECTED;

                    belroNexMeterManagerInstance.this.onStatus(status);

                    // These two calls run only for an accepted device: a state request first, then
                    // the configuration write.
                    if (status == belroNexMeterConnectionStatus.CONNECTED) {
                        requestState(null);
                        mBluetoothMeterService.setMeterConfiguration(true, true, false, false);
                    }

                    break;

                case BluetoothMeterService.MESSAGE_METER_BROADCAST:
                    // broadcast from the meter
                    if (msg.arg1 == BroadcastType.STATE_CHANGE.getValue()) {
                        Log.i(TAG, reportMeterState());
                        // activeState() is used as an ordinal into MeterState.values(), so it must
                        // lie between 0 and values().length - 1.
                        belroNexMeterManagerInstance.this.onStateChanged(toMeterState(MeterState.values()[mBluetoothMeterService.activeState()]));
                    } else if (msg.arg1 == BroadcastType.RUNNING_CRT_FARE.getValue()) {
                        // A running-fare broadcast goes to onRunningData, while the final
                        // TRIP_INFO data goes to onData; both build their values from the same
                        // service getters.
                        belroNexMeterManagerInstance.this.onRunningData(toMeterData(mBluetoothMeterService.tripInfo(), mBluetoothMeterService.creditCard()));
                    }

                    break;

                case BluetoothMeterService.MESSAGE_METER_DATA:
                    // data received from the meter
                    if (msg.arg1 == DataType.TRIP_INFO.getValue()) {
                        belroNexMeterManagerInstance.this.onData(toMeterData(mBluetoothMeterService.tripInfo(), mBluetoothMeterService.creditCard()));
                    } else if (msg.arg1 == DataType.METER_STATUS.getValue()) {
                        // A METER_STATUS reply is handled the same way as a STATE_CHANGE
                        // broadcast: it is logged, then mapped to a state.
                        Log.i(TAG, reportMeterState());
                        belroNexMeterManagerInstance.this.onStateChanged(toMeterState(MeterState.values()[mBluetoothMeterService.activeState()]));
                    }

                    break;

                case BluetoothMeterService.MESSAGE_METER_ERROR:
                    // error; codes 1 and 2 mean the connection is lost
                    if ((msg.arg1 == 1) || (msg.arg1 == 2)) {
                        mRetries++;
                        belroNexMeterManagerInstance.this.onStatus(belroNexMeterConnectionStatus.DISCONNECTED);
                    } else {
                        belroNexMeterManagerInstance.this.onError(toError(msg.arg1));
                    }

                    break;
            }
        }

    };

    @Override
    public void initialize(MeterType meterType) {
        // The service is created first, then the discovery helper, and this object is registered
        // as its listener so that deviceSelected lands here.
        ensureMeterService();
        mBluetoothDevices = new BluetoothDevices();
        mBluetoothDevices.initialize(getContext());
        mBluetoothDevices.addActionListener(this);
    }

    private void ensureMeterService() {
        // Each call builds a new service bound to mBMSHandler and replaces the previous reference.
        mBluetoothMeterService = new BluetoothMeterService(mBMSHandler);
    }


    /**
     * Builds a log text from amounts held in hundredths: a totalFare of 1250 is printed as 12.50.
     */
    private String reportMeterState() {
        String stateReport = "";
        BluetoothMeterService bms = mBluetoothMeterService;

        stateReport += String.format("Meter State is %s on rate %d\n", MeterState.values()[bms.activeState()].toString(), bms.currentRate());
        stateReport += String.format("Current Fare: %.2f\n", bms.totalFare() / 100.0f);
        stateReport += String.format("Current Extras: %.2f\n", bms.extras() / 100.0f);
        stateReport += String.format("MTA Tax: %.2f\n\n", bms.mtaTax() / 100.0f);


        return stateReport;
    }

    /**
     * Money values are divided by 100, while paidDistance is multiplied by 100 and timeDelay by
     * 1000; for example, a timeDelay of 3 prints as 3000.
     */
    private String reportTripInfo(TripInfo tripInfo) {
        String stateReport = "";

        stateReport += String.format("Trip info\n" + "Fare:%.2f", tripInfo.totalFare() / 100.0f);
        stateReport += String.format("Tax Fare: %.2f\n", tripInfo.totalTax() / 100.0f);
        stateReport += String.format("Current Extras: %.2f\n", tripInfo.extrasPlusMta() / 100.0f);
        stateReport += String.format("MTA Tax: %.2f\n\n", tripInfo.mtaTax() / 100.0f);
        stateReport += String.format("Distance: %d\n\n", tripInfo.paidDistance() * 100);
        stateReport += String.format("Time: %d\n\n", tripInfo.timeDelay() * 1000);

        return stateReport;
    }

    private void connectDevice(BluetoothDevice device) {
        // Any exception is printed and swallowed, so a failed connect produces no status callback
        // from this method.
        try {
            mBluetoothMeterService.connect(device, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void connect() {
        String previousDevice;

        // Example: after four failures with an address saved, mRetries becomes 0 and discovery
        // starts. With no saved address, the else branch runs instead: its device is null, so
        // discovery also starts, but mRetries is not reset.
        if (mRetries > 3 && belroNexDriverPreference.getInstance(getContext()).getMeterAddress(getName()) != null) {
            mRetries = 0;
            setStatus(belroNexMeterConnectionStatus.DISCONNECTED);
            mBluetoothDevices.start(getName(), ClientConfig.getInstance().getMeterFilter());
        } else {
            previousDevice = belroNexDriverPreference.getInstance(getContext()).getMeterAddress(getName());
            // A null or empty saved address skips the lookup; getDevice can also return null, and
            // both lead to discovery.
            BluetoothDevice device = previousDevice == null || previousDevice.length() == 0 ? null : mBluetoothDevices.getDevice(previousDevice);

            if (device != null) {
                connectDevice(device);
            } else {
                setStatus(belroNexMeterConnectionStatus.DISCONNECTED);
                mBluetoothDevices.start(getName(), ClientConfig.getInstance().getMeterFilter());
            }
        }
    }

    @Override
    protected void disconnect(Runnable onDisconnectedRunnable) {
        // Device discovery is shut down before the meter link is closed. onDisconnectedRunnable
        // runs last.
        mBluetoothDevices.onDestroy();
        // Discovery is shut down first, then the meter link is closed if the service exists;
        // onDisconnectedRunnable runs after both.
        if (mBluetoothMeterService != null)
            mBluetoothMeterService.disconnect();
        if (onDisconnectedRunnable != null)
            onDisconnectedRunnable.run();
    }


    // IBluetoothDevicesRunnable

    @Override
    public void deviceSelected(BluetoothDevice device) {
        // The address is stored under getName(), the key connect() reads. A null device clears it,
        // so the next connect() goes straight to discovery.
        if (device != null) {
            belroNexDriverPreference.getInstance(getContext()).setMeterAddress(device.getAddress(), getName());
            connectDevice(device);
        } else {
            belroNexDriverPreference.getInstance(getContext()).setMeterAddress(null, getName());
        }
    }

    /**
     * Discovery progress callbacks are left empty; only deviceSelected acts on the result.
     */
    @Override
    public void deviceFound(BluetoothDevice device) {
    }

    @Override
    public void deviceSearching(boolean searching) {
    }

    @Override
    public void deviceUIDAvailable(BluetoothDevice device, UUID uid) {
    }

    @Override
    public void deviceBoundStateChanged(BluetoothDevice device, int newBoundState, int previousBoundState) {
    }

    /**
     * Fixed fares, extras, tariffs, fare recall, receipts and signatures are not supported: their
     * flags return false and their setters do nothing.
     */
    @Override
    public boolean supportsFixedFare() {
        return false;
    }

    @Override
    public boolean supportsExtras() {
        return false;
    }

    @Override
    public void setFixedFareInternal(double fare) {
    }

    @Override
    public void setTariff(String tariff) {
    }

    @Override
    public boolean isRequestLastFare() {
        return false;
    }

    @Override
    public void extrasChanged(BookingExtra[] extras) {
    }

    @Override
    public void disableMeter() {
        // Enable, disable and status requests are forwarded only after initialize has created the
        // service.
        if (mBluetoothMeterService != null)
            mBluetoothMeterService.disableMeter();
    }

    @Override
    public void enableMeter() {
        if (mBluetoothMeterService != null)
            mBluetoothMeterService.enableMeter();
    }

    @Override
    public void onRequestState() {
        if (mBluetoothMeterService != null)
            mBluetoothMeterService.getMeterStatus();
    }

    @Override
    public boolean changeState(belroNexMeterState state) {
        // Only VACANT can be requested. While the state is HIRED, the call shows an error dialog
        // and returns false. Otherwise it calls goVacant and returns true, or returns false if
        // there is no service yet.
        if (state != belroNexMeterState.VACANT) {
            return false;
        }

        if (getState() == belroNexMeterState.HIRED) {
            // The dialog must be built on the UI thread, so it runs there and gets its context
            // through mParent.get().
            runOnUiThread(new WeakRunnable<belroNexMeterManagerInstance>(this) {
                @Override
                public void run() {
                    new belroNexAlertDialog(mParent.get().getContext()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.device_meter_vacant_error_title)
                            .setMessage(R.string.device_meter_vacant_error_message)
                            .setPositiveButton(R.string.device_meter_vacant_error_ok_button, null)
                            .show();
                }
            });
        } else {
            if (mBluetoothMeterService != null) {
                mBluetoothMeterService.goVacant();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean supportsSignature() {
        return false;
    }

    @Override
    public void requestSignatureInternal(int accountId, String accountRef, String paymentType, AccountField[] accountFields, boolean signatureRequired) {
    }

    @Override
    public void onStateChanged(boolean isOn) {
    }

    @Override
    public void printLastReceipt() {
    }

    @Override
    public void recallLastFare() {
    }

    @Override
    public String getName() {
        // Used as the key for the saved meter address and as the name passed to discovery.
        return "Galsaren";
    }

    /**
     * A workingState() of 0 overrides every status and gives DISABLED; only after that is the
     * MeterStatus itself checked.
     */
    private belroNexMeterState toMeterState(MeterStatus meterStatus) {
        if (mBluetoothMeterService.workingState() == 0)
            return belroNexMeterState.DISABLED;

        if (meterStatus == MeterStatus.HIRED)
            return belroNexMeterState.HIRED;

        if (meterStatus == MeterStatus.VACANT) {
            // A VACANT report that arrives while the current state is PAUSED is read as PAYMENT,
            // so the move from time off to vacant passes through payment.
            if (getState() == belroNexMeterState.PAUSED)
                return belroNexMeterState.PAYMENT;
            else
                return belroNexMeterState.VACANT;
        }

        if (meterStatus == MeterStatus.TIME_OFF)
            return belroNexMeterState.PAUSED;

        return belroNexMeterState.NOT_AVAILABLE;
    }

    /**
     * Same mapping, from the MeterState that the handler reads via activeState():
     * TIME_OFF_PAYMENTS gives PAYMENT, OFF_DUTY and DISABLED both give DISABLED, and unknown
     * values give NOT_AVAILABLE.
     */
    private belroNexMeterState toMeterState(MeterState meterState) {
        if (meterState == MeterState.HIRED)
            return belroNexMeterState.HIRED;

        if (meterState == MeterState.VACANT) {
            if (getState() == belroNexMeterState.PAUSED)
                return belroNexMeterState.PAYMENT;
            else
                return belroNexMeterState.VACANT;
        }

        if (meterState == MeterState.TIME_OFF)
            return belroNexMeterState.PAUSED;

        if (meterState == MeterState.TIME_OFF_PAYMENTS)
            return belroNexMeterState.PAYMENT;

        if (meterState == MeterState.OFF_DUTY)
            return belroNexMeterState.DISABLED;

        if (meterState == MeterState.DISABLED)
            return belroNexMeterState.DISABLED;

        return belroNexMeterState.NOT_AVAILABLE;
    }

    private belroNexMeterConnectionStatus toStatus(int status) {
        // Codes match the handler's state messages: 2 gives connected, 1 gives connecting, and any
        // other value, including 0, gives disconnected.
        if (status == 2)
            return belroNexMeterConnectionStatus.CONNECTED;
        else if (status == 1)
            return belroNexMeterConnectionStatus.CONNECTING;
        else
            return belroNexMeterConnectionStatus.DISCONNECTED;
    }

    private belroNexMeterData toMeterData(TripInfo tripInfo, CreditCard creditCard) {
        // The trip report is written to standard output as well as converted.
        System.out.println(reportTripInfo(tripInfo));
        belroNexMeterData data = new belroNexMeterData();

        data.Meter = tripInfo.totalFare();
        // MTA tax is split out of extrasPlusMta and reported as Surcharge instead: extrasPlusMta
        // 150 with mtaTax 50 gives Extras 100 and Surcharge 50.
        data.Extras = tripInfo.extrasPlusMta() - tripInfo.mtaTax();
        data.Waiting = tripInfo.timeDelay() * 1000;
        data.Mileage = tripInfo.paidDistance();
        data.Surcharge = tripInfo.mtaTax();
        data.Tolls = tripInfo.totalTax();
        // CARD only when a card object exists and has a non-empty account number; a null card or
        // an empty number gives CASH.
        data.PaymentType = creditCard != null && creditCard.accountNumber() != null && creditCard.accountNumber().length() > 0 ? PaymentType.CARD : PaymentType.CASH;

        return data;
    }


    protected belroNexMeterError toError(int errorCode) {
        // Codes 1 and 2 never get here from the handler, since they are treated as disconnects; 3
        // and 4 have their own errors, and anything else is RECOVABLE.
        if (errorCode == 3)
            return belroNexMeterError.COMMAND_FAILED;

        if (errorCode == 4)
            return belroNexMeterError.COMMAND_TIMED_OUT;

        return belroNexMeterError.RECOVABLE;
    }
}
