/*
 * Links the driver app to a Verifone payment terminal over Bluetooth through a VerifoneProtocol
 * held inside a connection service. initialize must run first: it builds the connection and
 * registers this class as both connection and protocol listener, and until then every forwarding
 * method does nothing. Once onConnected fires, a one-second Handler loop sends a heartbeat
 * carrying location, meter totals, driver and booking state. The protocol's heartbeat timeout and
 * onDisconnected end that loop. Payments coming back from the terminal are stamped with the
 * payment id cached by the last heartbeat before being passed on.
 */
package com.belroNex.Util.PIM.Verifone;

import android.location.Location;
import android.os.Handler;

import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.Devices.Connection.BluetoothConnectionService;
import com.belroNex.Util.Devices.Connection.BluetoothServerConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionType;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;
import com.belroNex.Util.Devices.Verifone.VerifoneProtocol;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PIM.PIMConnectionStatus;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.PIM.belroNexPaymentData;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.domain.booking.model.BookingStatus;
import com.belroNex.domain.driver.model.DriverStatus;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Connects to a VerifonePIM implementation and communicates with it.
 **/
public class VerifonePIM extends PIMManager implements IVerifonePIMCommandListener, IConnectionServiceListener {
    private static final String TAG = "VerifonePIM";
    private static final long TIME_TIMER = 1000l;
    /**
     * Passed unchanged to both the client and server connection services built in initialize.
     */
    static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * Null until initialize runs; each method that uses it checks for null first.
     */
    private ConnectionService<VerifoneProtocol> mConnection;
    /**
     * Refreshed by each heartbeat from the meter's booking and copied into incoming payments; it
     * stays 0 if no heartbeat has yet seen a booking.
     */
    private int mLatestPaymentId;
    /**
     * Created in onConnected and set to null in onDisconnected; access is synchronized on this so
     * a heartbeat finishing during a disconnect cannot repost itself.
     */
    private Handler mTimer;

    /**
     * sendHeartbeat reposts this runnable at its end, so one post in onConnected starts a loop
     * that repeats every TIME_TIMER milliseconds.
     */
    private Runnable mTimerRunnable = new WeakRunnable<VerifonePIM>(this) {
        @Override
        public void run() {
            mParent.get().sendHeartbeat();
        }
    };

    @Override
    protected String getName() {
        return "Verifone";
    }


    @Override
    public void onAvailable() {

    }

    @Override
    public void onUnavailable() {

    }

    @Override
    public void settings() {

    }

    @Override
    public void printLastReceipt(Booking booking) {
        // The booking argument is not used; the protocol reprints whatever receipt it last held.
        if (mConnection != null) {
            mConnection.getProtocol().printLastReceipt();
        }
    }

    @Override
    public void login(JSONObject settings) {

    }

    @Override
    public void logout() {

    }

    @Override
    public void clear() {

    }

    @Override
    public void initialize(ConnectionType connectionType) {
        // Bluetooth makes the app connect out to the stored terminal address; any other connection
        // type makes it a Bluetooth server that waits for the terminal to connect.
        if (connectionType == ConnectionType.Bluetooth) {
            mConnection = new BluetoothConnectionService<>(getContext(), belroNexDriverPreference.getInstance(getContext()).getPimAddress(getName()), "FireFly", SERVICE_UUID, new VerifoneProtocol(getContext().getWorkeHandler()), null, 0);
        } else {
            mConnection = new BluetoothServerConnectionService<>(getContext(), belroNexDriverPreference.getInstance(getContext()).getPimAddress(getName()), "FireFly", SERVICE_UUID, new VerifoneProtocol(getContext().getWorkeHandler()));
        }
        // Registering for both connection events and protocol commands is what routes onConnected,
        // payment and heartbeatTimeout back into this class.
        mConnection.addConnectionListener(this);
        mConnection.getProtocol().setPIMCommandListener(this);
    }

    @Override
    protected void connect(JSONObject settings) {
        if (mConnection != null) {
            mConnection.start();
        }
    }

    @Override
    protected void disconnect() {
        if (mConnection != null) {
            mConnection.stop();
        }
    }

    @Override
    public void setMeter(belroNexMeterManager meter) {
    }

    @Override
    public void changeState(belroNexMeterState state) {
    }

    @Override
    public void extrasChanged(BookingExtra[] extras) {
        if (mConnection != null) {
            mConnection.getProtocol().extrasChanged(extras);
        }
    }

    @Override
    public void onChangeMeter(FareCalculator.belroNexMeterData meterData) {

    }

    @Override
    public void gps(Location location) {

    }

    @Override
    public boolean supportsSignature() {
        return true;
    }

    @Override
    public void requestSignature(int accountId, String accountRef, String paymentType, AccountField[] accountFields, boolean signatureRequired) {
        if (mConnection != null) {
            // Only the account reference, fields and required flag reach the terminal; accountId
            // and paymentType are dropped here.
            mConnection.getProtocol().requestSignature(accountRef, accountFields, signatureRequired);
        }
    }

    @Override
    public void recallLastFare() {
        if (mConnection != null) {
            mConnection.getProtocol().recallLastFare(getContext().getActivePermaId());
        }
    }

    @Override
    public void set(String field, String value) {

    }

    @Override
    public void get(String field, final ObjectRunnable<String> callback) {

    }

    private void sendHeartbeat() {
        // If there is no activity nothing is sent, but the timer is still rescheduled below, so
        // the loop keeps running.
        belroNexActivity activity = mContext;
        if (activity != null) {
            Location location = activity.GPS().getLastLocation();
            FareCalculator meter = getMeter();
            if (meter != null && meter.getBooking() != null) {
                mLatestPaymentId = meter.getBooking().getPaymentId();
            }

            if (mConnection != null) {
                DriverStatus driverStatus = activity.getDriverStatus();

                Booking activeReqeust = activity.getActiveRequest();
                int requestOrder = 0;
                // Stays UNAVAILABLE when there is no active request, or when its status string is
                // not a BookingStatus constant and valueOf throws.
                BookingStatus bookingStatus = BookingStatus.UNAVAILABLE;
                if (activeReqeust != null) {
                    requestOrder = activeReqeust.getPickupOrder();
                    try {
                        bookingStatus = BookingStatus.valueOf(activeReqeust.getStatus());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                belroNexMeterState state = getState();
                // Sent as 8 when the active request has a fixed payment, otherwise 1.
                byte joblengthunits = 1;
                if (activeReqeust != null) {
                    if (activeReqeust.getPayment() != null && activeReqeust.getPayment().getFixed()) {
                        joblengthunits = 8;
                    }
                }

                // The driver reference is sent only when the app is online and a reference exists;
                // otherwise the string "0" goes out.
                boolean online = !activity.isOffline() && PushedConfig.getInstance().getDriverRef() != null;
                String ref = PushedConfig.getInstance().getDriverRef();
                // With no meter every numeric field is 0. Distance is rounded metres times
                // 0.000621371192, so 1609 m goes out as about 1.0. Fare is sent as total minus
                // extras, with extras, tolls and surcharge apart, for example total 12.50 with
                // extras 2.00 gives 10.50 and 2.00. Segment numbers are sent only in PAYMENT state
                // for a shared booking, otherwise 0.
                mConnection.getProtocol().pimHeartbeat(online ? ref : "0", location, state, meter != null ? meter.getPassengers() : 0, meter != null ? (meter.getRoundedMeters() * 0.000621371192) : 0, meter != null && meter.getBooking() != null ? meter.getBooking().getPaymentId() : 0, activity.getActivePermaId(), driverStatus, bookingStatus, requestOrder, joblengthunits, meter != null ? (meter.getTotalPrice() - meter.getExtras()) : 0, meter != null ? meter.getExtras() : 0, meter != null ? meter.getTolls() : 0, meter != null ? meter.getSurcharge() : 0, state == belroNexMeterState.PAYMENT && meter != null && meter.getBooking() != null && meter.getBooking().isShared() ? meter.getBooking().getSegment() : 0, state == belroNexMeterState.PAYMENT && meter != null && meter.getBooking() != null && meter.getBooking().isShared() ? meter.getBooking().getSharedSegments() : 0);
            }
        }
        // A null timer means onDisconnected has already run, so the loop stops instead of
        // rescheduling.
        synchronized (this) {
            if (mTimer != null) {
                mTimer.postDelayed(mTimerRunnable, TIME_TIMER);
            }
        }
    }

    @Override
    public void payment(belroNexPaymentData paymentData) {
        if (paymentData != null) {
            // Payment data from the terminal carries no reliable id of its own here, so the one
            // cached by the latest heartbeat overwrites it; null data is still passed on.
            paymentData.PaymentID = mLatestPaymentId;
        }
        onPayment(paymentData);
    }

    @Override
    public void heartbeatTimeout() {
        if (mConnection != null) {
            // A missed heartbeat is treated as a lost link by going through the connection's own
            // disconnect path rather than touching state here.
            mConnection.onDisconnected();
        }
    }


    @Override
    public void onConnecting() {
        setStatus(PIMConnectionStatus.CONNECTING);
    }

    @Override
    public void onConnected() {
        if (mConnection != null) {
            // Saves the actual peer address under this PIM's name so the next initialize connects
            // to the same terminal.
            belroNexDriverPreference.getInstance(getContext()).setPimAddress(mConnection.getID(), getName());
        }
        mTimer = new Handler(getPostLooper());
        // First heartbeat goes out one second after connecting, then repeats every second.
        mTimer.postDelayed(mTimerRunnable, TIME_TIMER);
        setStatus(PIMConnectionStatus.CONNECTED);
        if (mConnection != null && mConnection.getProtocol() != null) {
            // Started after status is CONNECTED, so the terminal is expected to answer heartbeats
            // from here on.
            mConnection.getProtocol().startHeartbeatTimeout();
        }
    }

    @Override
    public void onDisconnected() {
        synchronized (this) {
            if (mTimer != null) {
                mTimer.removeCallbacks(mTimerRunnable);
            }
            mTimer = null;
        }
        // Clears the saved terminal address on every disconnect, including one caused by a
        // heartbeat timeout.
        belroNexDriverPreference.getInstance(getContext()).setPimAddress(null, null);
        setStatus(PIMConnectionStatus.DISCONNECTED);
    }

    private FareCalculator getMeter() {
        if (mContext != null && mContext.getMeter() != null) {
            return mContext.getMeter();
        }
        return null;
    }

    @Override
    public void clearData() {
        super.clearData();
        if (mConnection != null) {
            mConnection.getProtocol().clearData();
        }
    }
}
