/*
 * Talks to a Verifone terminal over a client connection, turning its inbound frames into meter and
 * PIM listener events and queueing outbound commands. Frames are read through VerifoneCommand,
 * split into a code and a payload in processCommand, then wrapped in a ReceivedCommand. Each one
 * is ACKed when its check passes, or NACKed when the code is unknown, and is then executed on the
 * handler's thread with this protocol as its argument. The public on* methods pass trip, payment
 * and prepaid-card data to whichever listeners are set, adding the stored driver rating.
 * Heartbeat, receipt, fare, extras and prepaid-response messages go out through addCommand. Trip
 * info, the previous heartbeat payload, the job id, the fare-recall account, the echo number, the
 * signature flag and GPS timestamps are fields shared across these calls.
 */
package com.belroNex.Util.Devices.Verifone;

import android.location.Location;
import android.os.Handler;

import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.CardReader.CardData;
import com.belroNex.Util.Devices.Connection.ClientProtocol;
import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandFile;
import com.belroNex.Util.Devices.Connection.FileClientConnection;
import com.belroNex.Util.Devices.Verifone.commands.AccountTripConfirmation;
import com.belroNex.Util.Devices.Verifone.commands.AckCommand;
import com.belroNex.Util.Devices.Verifone.commands.DetailedExtrasCommand;
import com.belroNex.Util.Devices.Verifone.commands.FlatRateCommand;
import com.belroNex.Util.Devices.Verifone.commands.HeartbeatCommand;
import com.belroNex.Util.Devices.Verifone.commands.NackCommand;
import com.belroNex.Util.Devices.Verifone.commands.PIMHeartbeatCommand;
import com.belroNex.Util.Devices.Verifone.commands.PrintLastReceiptCommand;
import com.belroNex.Util.Devices.Verifone.commands.PrivateCardBalanceResponseCommand;
import com.belroNex.Util.Devices.Verifone.commands.PrivateCardTransactionResponseCommand;
import com.belroNex.Util.Devices.Verifone.commands.RecallLastFareCommand;
import com.belroNex.Util.Devices.Verifone.commands.received.Ack;
import com.belroNex.Util.Devices.Verifone.commands.received.DisablePanic;
import com.belroNex.Util.Devices.Verifone.commands.received.Heartbeat;
import com.belroNex.Util.Devices.Verifone.commands.received.Payment;
import com.belroNex.Util.Devices.Verifone.commands.received.PimStatus;
import com.belroNex.Util.Devices.Verifone.commands.received.PrivateCardBalanceCommand;
import com.belroNex.Util.Devices.Verifone.commands.received.PrivateCardTransactionCommand;
import com.belroNex.Util.Devices.Verifone.commands.received.ReceivedCommand;
import com.belroNex.Util.Devices.Verifone.commands.received.TripRating;
import com.belroNex.Util.Meter.PanicType;
import com.belroNex.Util.Meter.Verifone.IVerifoneCommandListener;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PIM.Verifone.IVerifonePIMCommandListener;
import com.belroNex.Util.PIM.belroNexPaymentData;
import com.belroNex.Util.StringUtils;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.mMath;
import com.belroNex.Util.prepaid.PrepaidResponse;
import com.belroNex.domain.booking.model.BookingStatus;
import com.belroNex.domain.driver.model.DriverStatus;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class VerifoneProtocol extends ClientProtocol {
    /**
     * Milliseconds (30 s) the handler waits after the last heartbeat frame before both listeners
     * are told of a timeout; every heartbeat frame restarts the wait.
     */
    private static final long HEARTBEAT_TIMEOUT = 30000;
    private final Handler mHandler;
    /**
     * Latest trip snapshot, so toMeterData and toPaymentData have data before any running data
     * arrives; clearData rebuilds it the same way.
     */
    private TripInfo mTripInfo = new TripInfo.Builder().build();
    private IVerifoneCommandListener mCommandListener;
    private IVerifonePIMCommandListener mPIMCommandListener;
    /**
     * Payload of the previous heartbeat frame, handed to the next Heartbeat together with the trip
     * info; resetData and clearData set it to null.
     */
    private String mOldData;
    /**
     * Driver rating copied into every meter and payment data object sent to listeners; a VACANT
     * state sets it back to 0.
     */
    private int mRating;
    /**
     * Key of the current job (jobId from heartbeat, activeMode from pimHeartbeat); when it
     * changes, the signature request is allowed again.
     */
    private String mLastJobId;
    /**
     * Account number from recallLastFare; while it is non-null, heartbeats send fare and extra as
     * 0.
     */
    private String mRequestedLastFare;
    /**
     * Echo number of the most recent prepaid card request; the response command sends it back, so
     * a newer request replaces the number used by a pending answer.
     */
    private int mEchoNum;
    /**
     * Lets requestSignature send at most one confirmation until a job change or clearData clears
     * the flag.
     */
    private AtomicBoolean mSignatureRequested = new AtomicBoolean(false);
    /**
     * Fix time of the last location seen with a new timestamp; paired with mGPSSystemTime, the
     * wall-clock time that fix was first seen, to detect stale locations.
     */
    private long mGPSLastTime = 0;
    private long mGPSSystemTime = 0;

    /**
     * Held through a weak reference to the protocol; posted by startHeartbeatTimeout.
     */
    private Runnable mHeartbeatTimeout = new WeakRunnable<VerifoneProtocol>(this) {
        @Override
        public void run() {
            mParent.get().heartbeatTimeout();
        }
    };

    /**
     * Callback given to listeners with each prepaid card request; their answer is turned into a
     * balance or transaction response command.
     */
    private ObjectRunnable<PrepaidResponse> mPrepaidResponse = new
            WeakObjectRunnable<VerifoneProtocol, PrepaidResponse>(this) {
        @Override
        public void run(PrepaidResponse request) {
            mParent.get().sendPrepaidResponse(request);
        }
    };

    public VerifoneProtocol(Handler handler) {
        super();
        mHandler = handler;
    }

    public void setMeterCommandListener(IVerifoneCommandListener listener) {
        mCommandListener = listener;
    }

    public void setPIMCommandListener(IVerifonePIMCommandListener listener) {
        mPIMCommandListener = listener;
    }

    @Override
    public boolean requiresRead() {
        return true;
    }

    @Override
    public boolean requiresSend() {
        return true;
    }

    public void getTripInfo() {

    }

    public void onChangeState(belroNexMeterState state) {

    }

    @Override
    public boolean requiresSendFile() {
        return false;
    }

    @Override
    protected byte[] receiveCommand() throws IOException {
        // Frame boundaries are found by VerifoneCommand, which reads through this protocol.
        return VerifoneCommand.receiveCommand(this);
    }

    @Override
    protected void sendCommand(byte[] b) throws IOException {
        System.out.println("%%%%%%%%%%%%%%%%%%%");
        System.out.println("SEND: " + b.length + " bytes");
        System.out.println("%%%%%%%%%%%%%%%%%%%");
        write(b, 0, b.length);
    }

    @Override
    protected void processCommand(byte[] b) {
        System.out.println("COMMAND RECEIVED ##################");
        System.out.println(b.length + " bytes");
        System.out.println("END COMMAND RECEIVED ##################");
        // The first byte of the frame is skipped; the code runs up to the first '<'. Example: a
        // frame with the text "xTR<5>" gives the code "TR" and the payload "<5>".
        String s = new String(b, 1, b.length - 1);
        int i = s.indexOf((int) '<');
        if (i == -1)
            i = s.length() - 1;
        String cmdString = s.substring(0, i);
        s = s.substring(i, s.length());
        // Unknown codes keep -1, so no command is built and a NACK is sent. The code "0" maps to
        // DisablePanic, while the letter "O" maps to Ack.
        int command = -1;
        switch (cmdString) {
        case "H":
            command = 1;
            break;
        case "0":
            command = 2;
            break;
        case "P":
            command = 3;
            break;
        case "S":
            command = 4;
            break;
        case "TR":
            command = 5;
            break;
        case "PCB":
            command = 6;
            break;
        case "PCT":
            command = 7;
            break;
        case "O":
            command = 0;
            break;
        }
        ReceivedCommand cmd = null;
        switch (command) {
        case 0:
            cmd = new Ack();
            break;
        case 1:
            // The Heartbeat gets the previous payload before mOldData is overwritten with this
            // one, and the timeout is restarted for each heartbeat frame.
            cmd = new Heartbeat(mTripInfo, mOldData);
            startHeartbeatTimeout();
            mOldData = s;
            break;
        case 2:
            cmd = new DisablePanic();
            break;
        case 3:
            cmd = new Payment(mTripInfo);
            break;
        case 4:
            cmd = new PimStatus();
            break;
        case 5:
            cmd = new TripRating();
            break;
        case 6:
            cmd = new PrivateCardBalanceCommand();
            break;
        case 7:
            cmd = new PrivateCardTransactionCommand();
            break;
        }
        if (cmd == null) {
            nackIt();
            return;
        }
        final ReceivedCommand rc = cmd;
        // Only a passing check is ACKed; a failing check sends neither ACK nor NACK, yet the
        // command is still executed below.
        if(rc.check(s))
            ackIt();
        // Execution is moved to the handler's thread; the command travels as the runnable's data
        // and the protocol as its weak parent.
        mHandler.post(new WeakRunnable<VerifoneProtocol>(this, rc) {
            @Override
            public void run() {
                ((ReceivedCommand)mData).execute(mParent.get());
            }
        });
    }

    public void startHeartbeatTimeout() {
        // Removing the pending timeout first keeps at most one timeout queued, so it fires only
        // after 30 s without any heartbeat frame.
        mHandler.removeCallbacks(mHeartbeatTimeout);
        mHandler.postDelayed(mHeartbeatTimeout, HEARTBEAT_TIMEOUT);
    }

    @Override
    public void sendFileCommand(FileClientConnection fc, byte[] data) throws IOException {

    }

    @Override
    protected void sendFileFailed(CommandFile file) {

    }

    private void heartbeatTimeout() {
        if(mCommandListener != null)
            mCommandListener.heartbeatTimeout();
        if(mPIMCommandListener != null)
            mPIMCommandListener.heartbeatTimeout();
    }

    public void panic(PanicType panicType) {
        if(mCommandListener != null) {
            mCommandListener.onPanic(panicType);
        }
    }

    public void onRunningData(TripInfo tripInfo) {
        // The stored trip info is replaced before the meter data is derived, so later onData and
        // onPayment calls report this snapshot.
        mTripInfo = tripInfo;
        if(mCommandListener != null) {
            belroNexMeterData md = mTripInfo.toMeterData();
            md.DriverRating = mRating;
            mCommandListener.onRunningData(md);
        }
    }

    public void onData(belroNexMeterData meterData) {
        if(mCommandListener != null) {
            // The listener data is built from the stored mTripInfo plus the rating; the meterData
            // argument does not feed into it.
            belroNexMeterData md = mTripInfo.toMeterData();
            md.DriverRating = mRating;
            mCommandListener.onData(md);
        }
    }

    public void onPayment(TripInfo tripInfo) {
        mTripInfo = tripInfo;
        if(mCommandListener != null) {
            // The meter listener is reached through the other overload, which rebuilds the data
            // from the just-stored trip info and adds the rating.
            onPayment(mTripInfo.toMeterData());
        }
        if(mPIMCommandListener != null) {
            belroNexPaymentData pd = mTripInfo.toPaymentData();
            pd.DriverRating = mRating;
            mPIMCommandListener.payment(pd);
        }
    }

    public void onPayment(belroNexMeterData meterData) {
        if(mCommandListener != null) {
            belroNexMeterData md = mTripInfo.toMeterData();
            md.DriverRating = mRating;
            mCommandListener.onPayment(md);
        }
    }

    public void onStateChanged(belroNexMeterState state) {
        if(mCommandListener != null) {
            // The rating is cleared only inside the listener check, so with no meter listener a
            // VACANT state leaves mRating unchanged.
            if(state == belroNexMeterState.VACANT) {
                mRating = 0;
            }
            mCommandListener.onStateChanged(state);
        }
    }

    public void ackIt() {
        addCommand(new AckCommand());
    }

    private void nackIt() {
        addCommand(new NackCommand());
    }

    @Override
    protected Command keepAlive() {
        return null;
    }

    public void heartbeat(String jobId, DriverStatus status, BookingStatus bookingStatus, int flags, String reason, Location location, double fare, double extra, boolean flatRate) {
        // A null jobId leaves the signature flag as it is but still replaces mLastJobId.
        if(jobId != null && !jobId.equalsIgnoreCase(mLastJobId))
            mSignatureRequested.set(false);
        mLastJobId = jobId;
        // The recall survives only while heartbeats carry that same account as the job id: after
        // recallLastFare("A1"), jobId "a1" keeps it, while "B2" or null clears it.
        if(mRequestedLastFare != null && !mRequestedLastFare.equalsIgnoreCase(jobId))
            mRequestedLastFare = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        // Drop a location that has not been updated for more than 20 seconds
        if(location != null) {
            if(location.getTime() == mGPSLastTime) {
                if((System.currentTimeMillis() - mGPSSystemTime) > 20000)
                    location = null;
            } else {
                if (location != null) {
                    mGPSSystemTime = System.currentTimeMillis();
                    mGPSLastTime = location.getTime();
                }
            }
        }
        // While a last-fare recall is pending, fare and extra are sent as 0.
        addCommand(new HeartbeatCommand(jobId, status, bookingStatus, flags, reason, location, mRequestedLastFare != null ? 0 : fare, mRequestedLastFare != null ? 0 : extra, flatRate));
    }

    public void printLastReceipt() {
        addCommand(new PrintLastReceiptCommand());
    }

    public void setFixedFare(double fixedFare) {
        addCommand(new FlatRateCommand(fixedFare));
    }

    public void recallLastFare(String accountNumber) {
        // The account is stored before the recall is queued, so heartbeats that follow send zero
        // fares until the job id no longer matches.
        mRequestedLastFare = accountNumber;
        addCommand(new RecallLastFareCommand());
    }

    public void extrasChanged(BookingExtra[] extras) {
        // A null array queues nothing; an empty array still sends a DetailedExtrasCommand.
        if(extras != null) {
            addCommand(new DetailedExtrasCommand(extras));
        }
    }

    public boolean isRequestLastFare() {
        return mRequestedLastFare != null;
    }

    public void pimHeartbeat(String pimId, Location location, belroNexMeterState meterState, int messages, double displayFare, int credits, String activeMode, DriverStatus driverStatus, BookingStatus bookingStatus, int navigationStatus, int navigationDistance, double currentLocationLatLong, double navigationDestinationLatLong, double navigationSource, double bookingLocationLatLong, int pimVolume, int regionId) {
        // The PIM heartbeat uses activeMode as the job key, so it shares the signature reset and
        // mLastJobId with heartbeat. Unlike onStateChanged, it clears the rating on VACANT whether
        // or not a listener is set.
        if(activeMode != null && !activeMode.equalsIgnoreCase(mLastJobId))
            mSignatureRequested.set(false);
        mLastJobId = activeMode;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        if(meterState == belroNexMeterState.VACANT) {
            mRating = 0;
        }
        // Drop a location that has not been updated for more than 20 seconds
        if(location != null) {
            if(location.getTime() == mGPSLastTime) {
                if((System.currentTimeMillis() - mGPSSystemTime) > 20000)
                    location = null;
            } else {
                if(location != null) {
                    mGPSSystemTime = System.currentTimeMillis();
                    mGPSLastTime = location.getTime();
                }
            }
        }
        addCommand(new PIMHeartbeatCommand(pimId, location, meterState, messages, displayFare, credits, activeMode, driverStatus, bookingStatus, navigationStatus, navigationDistance, currentLocationLatLong, navigationDestinationLatLong, navigationSource, bookingLocationLatLong, pimVolume, regionId));
    }

    public void setRating(int rating) {
        mRating = rating;
    }

    public void requestSignature(String accountRef, AccountField[] fields, boolean signatureRequired) {
        // compareAndSet makes concurrent or repeated calls send the confirmation once; the fields
        // argument is not passed on, since null is sent in its place.
        if(mSignatureRequested.compareAndSet(false, true))
            addCommand(new AccountTripConfirmation(accountRef, null, signatureRequired));
    }

    public void resetData() {
        // Clears only the stored heartbeat payload, while clearData also resets the trip info and
        // the signature flag.
        mOldData = null;
    }

    public void clearData() {
        mTripInfo = new TripInfo.Builder().build();
        mOldData = null;
        mSignatureRequested.set(false);
    }

    private void sendPrepaidResponse(PrepaidResponse response) {
        if(response == null)
            return;
        // A true result is sent as status 0 and a false one as 1; isCheck chooses between a
        // balance response and a transaction response.
        if(response.isCheck()) {
            addCommand(new PrivateCardBalanceResponseCommand(mEchoNum, response.getResult() ? 0 : 1, response.getBalance()));
        } else {
            addCommand(new PrivateCardTransactionResponseCommand(mEchoNum, response.getResult() ? 0 : 1, response.getAppCode(), response.getAmount(), response.getBalance(), response.getRides()));
        }
    }

    public void onPrepaidCard(int echoNumber, boolean check, double maxAmount, String track1Data, String track2data, String track3Data) {
        mEchoNum = echoNumber;
        // Track 2 is trimmed before the card data is built, so both listeners receive the same
        // stripped form.
        track2data = trimTrack2(track2data);
        if(mCommandListener != null) {
            mCommandListener.prepaidCard(check, maxAmount, 0, getCardData(track1Data, track2data, track3Data), mPrepaidResponse);
        }
        if(mPIMCommandListener != null) {
            mPIMCommandListener.prepaidCard(check, maxAmount, 0, getCardData(track1Data, track2data, track3Data), mPrepaidResponse);
        }
    }

    private String trimTrack2(String track2data) {
        // Leading ';' characters are removed and the text is cut at the last '?' when it is past
        // the first position: ";4111=2512?" becomes "4111=2512".
        String s = StringUtils.stripStart(track2data, ";");
        int i = s.lastIndexOf('?');
        if(i > 0) {
            s = s.substring(0, i);
        }
        return s;
    }

    private CardData getCardData(String track1Data, String track2data, String track3Data) {
        String number = null;
        String exp1 = null;
        String exp2 = null;
        if(track2data != null) {
            // Only text with exactly one '=' yields a card number. The first four characters after
            // it are split into two pairs: "4111=2512101" gives number "4111", exp1 "25" and exp2
            // "12", and CardData receives exp2 before exp1.
            String parts[] = track2data.split("=");
            if(parts.length == 2) {
                number = parts[0];
                if (parts[1].length() >= 4) {
                    exp1 = parts[1].substring(0, 2);
                    exp2 = parts[1].substring(2, 4);
                }
            }
        }
        return new CardData(number, null, exp2, exp1, null, track1Data, track2data, track3Data);
    }
}
