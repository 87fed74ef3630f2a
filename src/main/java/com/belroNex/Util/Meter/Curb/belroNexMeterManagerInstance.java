/*
 * Adapts a fare meter reached through a Bluetooth service to the app's meter manager. It finds or
 * reconnects to a saved meter, and turns the service's handler messages into calls for connection
 * status, meter state, running fare and payment. It also sends the go vacant, enable and disable
 * commands back to the service. initialize must run first, since connect and disconnect use the
 * device scanner it creates. A change from hired or payment to vacant with no fare on record is
 * held while trip info is fetched, and later states queue behind it. releaseWaiting replays them
 * once data arrives or the command fails.
 */
package com.belroNex.Util.Meter.Curb;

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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class belroNexMeterManagerInstance extends belroNexMeterManager implements IBluetoothDevicesRunnable {

    private static final String TAG = belroNexMeterManagerInstance.class.getSimpleName();

    /**
     * Created in initialize, so connect, disconnect and the device callbacks need initialize to
     * have run before them.
     */
    private BluetoothDevices mBluetoothDevices;

    /**
     * Takes commands from this class and reports back through mBMSHandler; the handler cases read
     * its current trip, state and card values right after each message.
     */
    BluetoothMeterService mBluetoothMeterService;

    /**
     * Latest trip data, kept so onStateChanged can tell whether a fare is known before accepting
     * VACANT; cleared when VACANT is accepted, and set to a fare of -1 when a held VACANT must be
     * let through.
     */
    private belroNexMeterData mData;
    /**
     * Last state passed to the base class; null until the first one, so the vacant hold cannot
     * start before any state is known.
     */
    private belroNexMeterState mState;

    /**
     * The state held until trip info arrives; NOT_AVAILABLE means nothing is held, so that value
     * itself can never be held.
     */
    private belroNexMeterState mWaitingForData = belroNexMeterState.NOT_AVAILABLE;
    /**
     * States that arrived while a state was held, in arrival order, replayed by releaseWaiting
     * after the held one.
     */
    private List<belroNexMeterState> mWaitingStates = new ArrayList<belroNexMeterState>();

    public belroNexMeterManagerInstance() {
    }

    @Override
    public void initialize(MeterType type) {

        ensureMeterService();

        mBluetoothDevices = new BluetoothDevices();
        mBluetoothDevices.initialize(getContext());
        mBluetoothDevices.addActionListener(this);
    }

    private void ensureMeterService() {
        // Each call replaces the service with a new one bound to mBMSHandler.
        mBluetoothMeterService = new BluetoothMeterService(mBMSHandler);
    }

    @Override
    public String getName() {
        // Also the key for the saved meter address and the scanner name used by connect and
        // deviceSelected.
        return "Curb";
    }


    @Override
    public void onData(belroNexMeterData data) {

        // Cached for the vacant hold in onStateChanged, then forwarded unchanged.
        mData = data;
        super.onData(data);
    }

    @Override
    public void onStateChanged(belroNexMeterState newstate) {

        // While a state is held, every new state queues behind it so the base class still gets
        // states in the meter's order.
        if (mWaitingForData != belroNexMeterState.NOT_AVAILABLE){
            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
            System.out.println("QUEUE INTERNAL STATE " + newstate.name());
            System.out.println("QUEUE INTERNAL STATE " + mWaitingForData.name());
            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");

            mWaitingStates.add(newstate);
            return;
        }

        // Example: mState is HIRED, the meter reports VACANT and mData is null or has Meter 0, so
        // the finished trip's fare is unknown; VACANT is held and trip info requested. A later
        // fare of 1250 lets the replayed VACANT through.
        if ( (mState == belroNexMeterState.HIRED || mState == belroNexMeterState.PAYMENT) &&
                newstate == belroNexMeterState.VACANT &&
                (mData == null || mData.Meter == 0) ){
            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
            System.out.println("WAITING FOR DATA INTERNAL " + newstate.name());
            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");

            mWaitingForData = newstate;

            if(mBluetoothMeterService != null){

                mBluetoothMeterService.getTripInfo();
            }
            return;
        }

        mState = newstate;

        // Clearing the fare here means the next hired-to-vacant change must fetch trip info again;
        // a fare left over would let it pass without one.
        if (mState == belroNexMeterState.VACANT ){
            mData = null;
        }

        super.onStateChanged(mState);
    }

    private void releaseWaiting(){

        // Queued states exist only during a hold, so with nothing held there is nothing to replay.
        if (mWaitingForData != belroNexMeterState.NOT_AVAILABLE){

            belroNexMeterState res = mWaitingForData;
            // Reset before replaying, or onStateChanged would queue the held state again instead
            // of handling it.
            mWaitingForData = belroNexMeterState.NOT_AVAILABLE;
            onStateChanged(res);

            if (mWaitingStates.size() > 0) {
                // Iterates over a copy because a replayed state can start a new hold, and
                // onStateChanged then adds the remaining states to mWaitingStates during this
                // loop; those wait for the next release.
                List<belroNexMeterState> copy = new ArrayList<belroNexMeterState>(mWaitingStates);
                mWaitingStates.clear();

                for (belroNexMeterState st : copy) {
                    onStateChanged(st);
                }
            }
        }
    }

    /**
     * The Handler that gets information back from the BluetoothMeterService
     */

    private final Handler mBMSHandler = new Handler(getPostLooper()) {
        // Runs on the looper from getPostLooper, chosen while the instance is built since the
        // handler is a field initializer.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // connection state change
                case BluetoothMeterService.MESSAGE_STATE_CHANGE:

                    // Only codes 0 and 1 are forwarded, as DISCONNECTED and CONNECTING; CONNECTED
                    // is reported from the device name message once the name is checked.
                    if (msg.arg1 == 0 ||
                            msg.arg1 == 1) {
                        onStatus(toStatus(msg.arg1));
                    }
                    break;

                // connected device name
                case BluetoothMeterService.MESSAGE_DEVICE_NAME:
                    String devname = msg.getData().getString("device_name");
                    belroNexMeterConnectionStatus status = belroNexMeterConnectionStatus.DISCONNECTED;
                    // Only names with one of these prefixes count as a meter; any other name is
                    // reported as DISCONNECTED.
                    if (devname.startsWith("GALSAREN") || devname.startsWith("TMPIM")) {
                        status = belroNexMeterConnectionStatus.CONNECTED;

                    }
                    onStatus(status);


                    if (status == belroNexMeterConnectionStatus.CONNECTED){
                        requestState(null);
                    }

                    break;

                // meter broadcast
                case BluetoothMeterService.MESSAGE_METER_BROADCAST: {

                    if (msg.arg1 == BroadcastType.STATE_CHANGE.getValue()) {
                        Log.i(TAG, reportMeterState());
                        // activeState is used as an index into MeterState.values(), so it must be
                        // a valid ordinal; the result goes through the vacant hold like any other
                        // state.
                        onStateChanged(toMeterState(MeterState.values()[mBluetoothMeterService.activeState()]));
                    } else if(msg.arg1 == BroadcastType.RUNNING_CRT_FARE.getValue()){
                        // Running fares and card data both pass through toMeterData but go to
                        // other base callbacks and leave mData alone, so they do not affect the
                        // vacant hold.
                        onRunningData(toMeterData(mBluetoothMeterService.tripInfo(), mBluetoothMeterService.creditCard()));
                    } else if(msg.arg1 == BroadcastType.CREDIT_CARD_DATA.getValue()){
                        onPayment(toMeterData(mBluetoothMeterService.tripInfo(), mBluetoothMeterService.creditCard()));
                    }
                    break;
                }
                // data read from the meter
                case BluetoothMeterService.MESSAGE_METER_DATA: {

                    // onData must run before releaseWaiting so the replayed VACANT sees the new
                    // fare and is not held again. A reported fare of 0 is replaced by a placeholder
                    // of -1 so the replayed VACANT goes through.
                    if (msg.arg1 == DataType.TRIP_INFO.getValue()) {
                        onData(toMeterData(mBluetoothMeterService.tripInfo(), mBluetoothMeterService.creditCard()));
                        // mData was just set by onData, so it is not null here.
                        if (mWaitingForData != belroNexMeterState.NOT_AVAILABLE && mData.Meter == 0) {
                            mData = new belroNexMeterData();
                            mData.Meter = -1;
                        }
                        releaseWaiting();
                    } else if (msg.arg1 == DataType.METER_STATUS.getValue()) {
                        Log.i(TAG, reportMeterState());
                        // Handled the same way as a state-change broadcast.
                        onStateChanged(toMeterState(MeterState.values()[mBluetoothMeterService.activeState()]));
                    }
                    break;
                }

                // error; codes 1 and 2 mean the connection was lost
                case BluetoothMeterService.MESSAGE_METER_ERROR: {

                    if (msg.arg1 == 1 ||
                            msg.arg1 == 2) {
                        onStatus(belroNexMeterConnectionStatus.DISCONNECTED);
                    } else {
                        // Another error may be the failed trip info request behind a held state;
                        // commandFailed releases the hold in that case.
                        commandFailed(msg);
                    }

                    // onError is reported for every error code, after the status or hold handling.
                    onError(toError(msg.arg1));
                    break;
                }
            }
        }
    };

    /**
     * Builds a log text from the service's live values; amounts are in hundredths, so a totalFare
     * of 1250 prints as 12.50.
     */
    private String reportMeterState() {
        BluetoothMeterService meter = mBluetoothMeterService;
        String data = String.format("Meter State is %s on rate %d\n", MeterState.values()[meter.activeState()].toString(), meter.currentRate());
        data += String.format("Current Fare: %.2f\n", meter.totalFare() / 100f);
        data += String.format("Current Extras: %.2f\n", meter.extras() / 100f);
        data += String.format("MTA Tax: %.2f\n\n", meter.mtaTax() / 100f);
        return data;
    }

    private String reportTripInfo(TripInfo tripInfo) {

        // Distance is scaled by 100 and time by 1000 for this text only; toMeterData applies the
        // same time scale but stores distance unscaled.
        String data = String.format("Trip info\nFare:%.2f", tripInfo.totalFare() / 100f);
        data += String.format("Tax Fare: %.2f\n", tripInfo.totalTax() / 100f);
        data += String.format("Current Extras: %.2f\n", tripInfo.extrasPlusMta() / 100f);
        data += String.format("MTA Tax: %.2f\n\n", tripInfo.mtaTax() / 100f);
        data += String.format("Distance: %d\n\n", tripInfo.paidDistance() * 100);
        data += String.format("Time: %d\n\n", tripInfo.timeDelay() * 1000);

        return data;
    }

    private void connectDevice(BluetoothDevice device) {
        try {
            // Failures are only printed; no status is set here, so the connection status then
            // depends on the service's own messages.
            mBluetoothMeterService.connect(device, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void connect() {
        // The address is saved per meter name by deviceSelected; with none saved, or one the
        // scanner cannot resolve, the status becomes DISCONNECTED and a search starts with the
        // configured filter.
        String address = belroNexDriverPreference.getInstance(getContext()).getMeterAddress(getName());
        BluetoothDevice device = (address == null || address.length() == 0)? null : mBluetoothDevices.getDevice(address);
        if (device != null) {
            connectDevice(device);
        } else {
            setStatus(belroNexMeterConnectionStatus.DISCONNECTED);
            mBluetoothDevices.start(getName(), ClientConfig.getInstance().getMeterFilter());
        }
    }

    @Override
    protected void disconnect(Runnable callback) {
        // The scanner is torn down before the service disconnects, and the callback runs last, on
        // the calling thread.
        mBluetoothDevices.onDestroy();

        if (mBluetoothMeterService != null)
            mBluetoothMeterService.disconnect();
        if (callback != null)
            callback.run();
    }

    @Override
    public void deviceSelected(BluetoothDevice device) {
        if (device != null) {
            // Saving the address lets the next connect go straight to this device; a null
            // selection clears it so the next connect searches again.
            belroNexDriverPreference.getInstance(getContext()).setMeterAddress(device.getAddress(), getName());
            connectDevice(device);
        } else {
            belroNexDriverPreference.getInstance(getContext()).setMeterAddress(null, getName());
        }
    }

    /**
     * Scanner progress callbacks are not used by this meter.
     */
    @Override
    public void deviceSearching(boolean flag) {

    }

    @Override
    public void deviceFound(final BluetoothDevice device) {

    }

    @Override
    public void deviceUIDAvailable(BluetoothDevice device, UUID uid) {

    }

    @Override
    public void deviceBoundStateChanged(BluetoothDevice device, int mode, int prevMode) {

    }

    @Override
    public void disableMeter() {

        // Both meter commands are skipped when no service exists.
        if(mBluetoothMeterService != null){

            mBluetoothMeterService.disableMeter();
        }
    }

    @Override
    public void enableMeter() {

        if(mBluetoothMeterService != null){

            mBluetoothMeterService.enableMeter();
        }
    }

    @Override
    public boolean isRequestLastFare() {

        return false;
    }

    @Override
    public void onRequestState() {

        // Nothing is returned here; any reply arrives through mBMSHandler.
        if(mBluetoothMeterService != null){

            mBluetoothMeterService.getMeterStatus();
        }
    }

    @Override
    public boolean changeState(belroNexMeterState newstate) {

        // Only VACANT can be requested; any other state returns false without contacting the
        // meter.
        if (newstate == belroNexMeterState.VACANT){

            // A hired meter may not be sent vacant: a dialog is posted to the UI thread and false
            // is returned without waiting for it.
            if (getState() == belroNexMeterState.HIRED){

                // WeakRunnable is built with this instance and hands it back through mParent.get()
                // to get the context.
                runOnUiThread(new WeakRunnable<belroNexMeterManagerInstance>(this) {
                    @Override public void run() {

                        new belroNexAlertDialog(mParent.get().getContext())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.device_meter_vacant_error_title)
                            .setMessage(R.string.device_meter_vacant_error_message)
                            .setPositiveButton(R.string.device_meter_vacant_error_ok_button, null)
                            .show();
                    }
                });

                return false;
            }

            if(mBluetoothMeterService != null){

                mBluetoothMeterService.goVacant();
                // true only means the command was handed to the service.
                return true;
            }
        }

        return false;
    }

    /**
     * Tariffs, fixed fares, last-fare recall and the boolean state switch are not handled by this
     * meter, so these calls do nothing.
     */
    @Override
    public void setTariff(String tariff) {

    }

    @Override
    public void setFixedFareInternal(double amount) {

    }

    @Override
    public void recallLastFare() {

    }

    @Override
    public void onStateChanged(boolean on) {

    }

    private belroNexMeterState toMeterState(MeterStatus status) {
        // A workingState of 0 overrides the status and yields DISABLED; TIME_OFF maps to PAYMENT
        // and unknown statuses to NOT_AVAILABLE.
        if (mBluetoothMeterService.workingState() == 0) {
            return belroNexMeterState.DISABLED;
        }
        if (status == MeterStatus.HIRED) {
            return belroNexMeterState.HIRED;
        } else if (status == MeterStatus.VACANT) {
            return belroNexMeterState.VACANT;
        } else if (status == MeterStatus.TIME_OFF) {

            return belroNexMeterState.PAYMENT;

        }
        return belroNexMeterState.NOT_AVAILABLE;
    }

    private belroNexMeterState toMeterState(MeterState status) {
        // Both time-off states map to PAYMENT and OFF_DUTY is treated like DISABLED; any other
        // value, null included, gives NOT_AVAILABLE.
        if (status == MeterState.HIRED) {
            return belroNexMeterState.HIRED;
        } else if (status == MeterState.VACANT) {
            return belroNexMeterState.VACANT;
        } else if (status == MeterState.TIME_OFF || status == MeterState.TIME_OFF_PAYMENTS) {
            return belroNexMeterState.PAYMENT;
        } else if (status == MeterState.OFF_DUTY) {
            return belroNexMeterState.DISABLED;
        } else if (status == MeterState.DISABLED) {
            return belroNexMeterState.DISABLED;
        }
        return belroNexMeterState.NOT_AVAILABLE;
    }

    private belroNexMeterConnectionStatus toStatus(int state) {

        // The handler passes only 0 or 1 here, so the CONNECTED branch is not reached from it.
        if (state == 2) {
            return belroNexMeterConnectionStatus.CONNECTED;
        } else if (state == 1) {
            return belroNexMeterConnectionStatus.CONNECTING;
        } else {
            return belroNexMeterConnectionStatus.DISCONNECTED;
        }

    }

    /**
     * Example: extrasPlusMta 350 and mtaTax 50 give Extras 300, and timeDelay 4 gives Waiting
     * 4000. Payment is CARD only when the card has a non-empty account number, otherwise CASH,
     * also when creditCard is null.
     */
    private belroNexMeterData toMeterData(TripInfo tripInfo, CreditCard creditCard) {
        System.out.println(reportTripInfo(tripInfo));

        belroNexMeterData data = new belroNexMeterData();
        data.Meter = tripInfo.totalFare();
        data.Extras = tripInfo.extrasPlusMta() - tripInfo.mtaTax();
        data.Waiting = tripInfo.timeDelay() * 1000;
        data.Mileage = tripInfo.paidDistance();
        data.Surcharge = tripInfo.totalTax();
        data.PaymentType = (creditCard != null && creditCard.accountNumber() != null && creditCard.accountNumber().length() > 0) ? PaymentType.CARD : PaymentType.CASH;
        return data;
    }

    /**
     * This meter offers no extras, signatures or fixed fares, so the matching request methods
     * below are empty.
     */
    @Override
    public boolean supportsExtras() {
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
    public boolean supportsFixedFare() {

        return false;
    }

    @Override
    public void printLastReceipt() {

    }

    protected belroNexMeterError toError(int i) {
        // Codes 3 and 4 are command errors; every other code, including the disconnect codes 1 and
        // 2, maps to RECOVABLE.
        if (i == 3) {
            return belroNexMeterError.COMMAND_FAILED;
        } else if(i == 4) {
            return belroNexMeterError.COMMAND_TIMED_OUT;
        } else {
            return belroNexMeterError.RECOVABLE;
        }
    }

    @Override
    public void extrasChanged(BookingExtra[] aExtras) {

    }

    private void commandFailed(Message msg){

        // With no state held, a failed command needs no handling here.
        if (mWaitingForData != belroNexMeterState.NOT_AVAILABLE){

            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
            System.out.println("GET DATA FAILED");
            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");

            if(mData == null){

                mData = new belroNexMeterData();
            }

            // Forces a non-zero fare so the replayed VACANT is not held again; an existing mData
            // keeps its other fields.
            mData.Meter = -1;
            releaseWaiting();
        }
    }
}
