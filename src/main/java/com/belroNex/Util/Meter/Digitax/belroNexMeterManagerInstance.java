/*
 * Adapts a Digitax meter to the app's meter manager and to the print interface, translating each
 * request into a call on a DigitaxProtocol that sits on a Bluetooth or USB connection. initialize
 * must run first: it builds the connection, binds the protocol to this object and the context's
 * worker handler, and registers this object for connection events. Until then, every forwarding
 * method finds no connection and does nothing. Connection events update the meter status, save the
 * device ID, start the protocol and are then passed to the one printer listener. The last meter
 * state reported back is cached to decide whether tariff changes may be sent.
 */
package com.belroNex.Util.Meter.Digitax;

import android.graphics.Bitmap;

import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.Devices.Connection.BluetoothDiscoveryConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;
import com.belroNex.Util.Devices.Connection.USBConnectionService;
import com.belroNex.Util.Meter.MeterType;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.print.IPrint;
import com.belroNex.Util.print.IPrintInitListener;
import com.belroNex.Util.print.IPrintListener;
import com.belroNex.Util.print.Printer;
import com.belroNex.Util.print.PrinterError;
import com.belroNex.Util.print.TextAlign;

import java.util.UUID;

public class belroNexMeterManagerInstance extends belroNexMeterManager implements IConnectionServiceListener, IDigitaxCommandListener,
        IPrint {

    /**
     * Fixed identifiers handed unchanged to the Bluetooth connection service; the USB branch does
     * not use them.
     */
    static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private UUID SERVICE_ID = UUID.fromString("0003CDD0-0000-1000-8000-00805f9b0131");
    private UUID WRITE_ID = UUID.fromString("0003CDD2-0000-1000-8000-00805f9b0131");
    private UUID READ_ID = UUID.fromString("0003CDD1-0000-1000-8000-00805f9b0131");
    private UUID READ_DESCRIPTOR_ID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Null until initialize runs. Each method that uses it checks for null first, so calls made
     * before initialize are silently dropped.
     */
    private ConnectionService<DigitaxProtocol> mConnection;

    /**
     * The last state delivered through onStateChanged. Only setTariff reads it, while changeState
     * compares against the superclass's getState().
     */
    private belroNexMeterState mCurrentState;

    /**
     * Listener for the current print job, overwritten by each call to print and told the result in
     * printerFinished.
     */
    private IPrintListener mPrintListener;
    /**
     * A single slot rather than a list, so each addListener call replaces the previous listener.
     */
    private IConnectionServiceListener mPrinterConnectionListener;

    @Override
    public boolean supported() {
        // Once a connection exists, it decides support; before initialize, the superclass's answer
        // is used.
        if (this.mConnection != null) {
            return this.mConnection.supported();
        }

        return super.supported();
    }

    @Override
    public void initialize(MeterType type) {
        if (type == MeterType.Bluetooth) {
            // The Bluetooth service is given the address last saved for this meter name, so it can
            // aim for the device used before.
            mConnection = new BluetoothDiscoveryConnectionService<DigitaxProtocol>(getContext(), belroNexDriverPreference.getInstance(getContext()).getMeterAddress(getName()), "Digitax", SERVICE_UUID, SERVICE_ID, WRITE_ID, READ_ID, READ_DESCRIPTOR_ID, new DigitaxProtocol(this,
                    this.getContext().getWorkeHandler()), null, 0);
        } else {
            // Every type other than Bluetooth takes the USB path, which reuses the same saved
            // address and wraps its own protocol instance.
            mConnection = new USBConnectionService(this.getContext(), belroNexDriverPreference.getInstance(getContext()).getMeterAddress(getName()), getName(), 9600, 8, 1, 0, false, false,
                    new DigitaxProtocol(this, this.getContext()
                        .getWorkeHandler()));
        }

        // Without this registration, onConnected would never run, and the protocol would never be
        // initialised or the address saved.
        mConnection.addConnectionListener(this);
    }

    @Override
    protected void connect() {
        if (this.mConnection != null) {
            this.mConnection.start();
        }
    }

    @Override
    protected void disconnect(Runnable disconnectCallback) {
        if (this.mConnection != null) {
            this.mConnection.stop();
        }
        // The callback runs right after stop, even when there was no connection to stop.
        if (disconnectCallback != null) {
            disconnectCallback.run();
        }
    }

    @Override
    public void disableMeter() {
        if (this.mConnection != null) {
            mConnection.getProtocol().disableMeter();
        }
    }

    @Override
    public void enableMeter() {
        if (this.mConnection != null) {
            mConnection.getProtocol().enableMeter();
        }
    }

    @Override
    public boolean canControlStatus() {
        return true;
    }

    @Override
    public void printLastReceipt() {
        if (this.mConnection != null) {
            mConnection.getProtocol().printLastReceipt();
        }
    }

    @Override
    public void setFixedFareInternal(double fare) {
        if (this.mConnection != null) {
            this.mConnection.getProtocol().setFixedFare(fare);
        }
    }

    @Override
    public void requestSignatureInternal(int accountId, String accountRef, String paymentType, AccountField[] accountFields, boolean signatureRequired) {
    }

    @Override
    public boolean supportsFixedFare() {
        return true;
    }

    @Override
    public boolean supportsSignature() {
        return false;
    }

    @Override
    public boolean supportsExtras() {
        return true;
    }

    @Override
    public void extrasChanged(BookingExtra[] extras) {
        if (this.mConnection != null) {
            // The extras argument is not used; the list sent is read fresh from the context's
            // detailed extras.
            this.mConnection.getProtocol().sendExtras(getContext().getDetailedExtras());
        }
    }

    @Override
    public boolean isRequestLastFare() {
        return false;
    }

    @Override
    public void onRequestState() {
        if (this.mConnection != null) {
            this.mConnection.getProtocol().getMeterStatus();
        }
    }

    @Override
    public boolean changeState(belroNexMeterState state) {
        // Returns false with nothing sent when there is no connection, when the target equals the
        // current state, or when moving between the two payment-like states. For example, PAYMENT
        // to PAUSED is refused.
        if ((this.mConnection == null) || (state == this.getState()) || (isPayment(state) && isPayment(this.getState()))) {
            return false;
        }

        // Going back to HIRED from PAYMENT or PAUSED sends a resume request instead of a plain
        // state change.
        if ((state == belroNexMeterState.HIRED) && isPayment(this.getState())) {
            this.mConnection.getProtocol().resumeState();
        } else {
            this.mConnection.getProtocol().changeState(state);
        }

        // True only means a request went to the protocol; the new state arrives later through
        // onStateChanged.
        return true;
    }

    /**
     * Treats PAYMENT and PAUSED as one group for the checks in changeState.
     */
    private boolean isPayment(belroNexMeterState state) {
        return (state == belroNexMeterState.PAYMENT) || (state == belroNexMeterState.PAUSED);
    }

    @Override
    public void recallLastFare() {
    }

    @Override
    public void onStateChanged(belroNexMeterState state) {
        // The cache is written before the superclass is notified, so setTariff sees the new state
        // as soon as any listener reacts.
        this.mCurrentState = state;
        super.onStateChanged(state);
    }

    @Override
    public void onConnecting() {
        if (this.mPrinterConnectionListener != null) {
            this.mPrinterConnectionListener.onConnecting();
        }
    }

    @Override
    public void onConnected() {
        // Order matters here: status first, then the device ID is saved under this meter's name
        // for the next initialize, then the protocol handshake starts, and only then is the
        // printer listener told.
        this.onStatus(belroNexMeterConnectionStatus.CONNECTED);
        if (this.mConnection != null) {
            belroNexDriverPreference.getInstance(getContext()).setMeterAddress(this.mConnection.getID(), getName());
            mConnection.getProtocol().init();
        }
        if (this.mPrinterConnectionListener != null) {
            this.mPrinterConnectionListener.onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        this.onStatus(belroNexMeterConnectionStatus.DISCONNECTED);
        if (this.mPrinterConnectionListener != null) {
            this.mPrinterConnectionListener.onDisconnected();
        }
    }

    @Override
    public void setTariff(String tariff) {
        // Tariffs are sent only while the last reported state is HIRED; in any other state, the
        // call is dropped.
        if ((this.mConnection != null) && (this.mCurrentState == belroNexMeterState.HIRED)) {
            this.mConnection.getProtocol().setTariff(tariff);
        }
    }

    @Override
    public void initPrinter(IPrintInitListener listener) {
        if (this.mConnection != null) {
            this.mConnection.getProtocol().initPrinter(listener);
        }
    }

    @Override
    public void lineFeed() {
        if (this.mConnection != null) {
            this.mConnection.getProtocol().lineFeed();
        }
    }

    @Override
    public void lineFeed(int lines) {
        if (this.mConnection != null) {
            this.mConnection.getProtocol().lineFeed(lines);
        }
    }

    @Override
    public void feedPapercut() {
        if (this.mConnection != null) {
            this.mConnection.getProtocol().feedPapercut();
        }
    }

    @Override
    public void papercut() {
        if (this.mConnection != null) {
            this.mConnection.getProtocol().papercut();
        }
    }

    @Override
    public void printImage(int x, int y, Bitmap bitmap) {
    }

    @Override
    public void printBarCode(byte format, String data, byte width, byte height) {
    }

    @Override
    public void printText(String text) {
        // Every text overload ends in the seven-argument form; the defaults are LEFT alignment and
        // all style flags off.
        this.printText(text, TextAlign.LEFT);
    }

    @Override
    public void printText(String text, TextAlign align) {
        this.printText(text, align, false, false, false, false, false);
    }

    @Override
    public void printText(String text, TextAlign align, boolean medium, boolean small, boolean underline, boolean bold, boolean inverse) {
        if (this.mConnection != null) {
            mConnection.getProtocol().printText(text, align, medium, small, underline, bold, inverse);
        }
    }

    @Override
    public void printValue(String label, String value) {
        // The label and value are laid out as a single 24-column line before printing.
        this.printText(getLine(label, value));
    }

    @Override
    public void printValue(String label, String value, TextAlign align) {
        this.printText(getLine(label, value), align);
    }

    @Override
    public void printValue(String label, String value, TextAlign align, boolean medium, boolean small, boolean underline, boolean bold, boolean inverse) {
        this.printText(getLine(label, value), align, medium, small, underline, bold, inverse);
    }

    @Override
    public void printLine() {
        // Passes an empty label and a dash value, then turns every space in the 24-column line
        // into a dash.
        this.printText(getLine("", "-", '-'));
    }

    @Override
    public void print(IPrintListener printerListener) {
        // The listener is stored before printing starts, so printerFinished can report back even
        // if the reply comes quickly.
        this.mPrintListener = printerListener;
        if (this.mConnection != null) {
            mConnection.getProtocol().print();
        }
    }

    @Override
    public void addListener(IConnectionServiceListener listener) {
        this.mPrinterConnectionListener = listener;
    }

    @Override
    public void removeListener(IConnectionServiceListener listener) {
        this.mPrinterConnectionListener = null;
    }

    @Override
    public ConnectionState getPrinterState() {
        // Reports DISCONNECTED before initialize has created a connection.
        if (this.mConnection == null) {
            return ConnectionState.DISCONNECTED;
        }

        return this.mConnection.getConnectionState();
    }

    private static String getLine(String label, String value) {
        // 24 is the column width used for all label and value lines on this printer.
        return Printer.getLineText(label, value, 24);
    }

    private static String getLine(String label, String value, char fill) {
        return Printer.getLineText(label, value, 24).replace(' ', fill);
    }

    @Override
    public void printerFinished(PrinterError error) {
        // Called back with the print result; if print was never called, the result is dropped.
        if (this.mPrintListener != null) {
            this.mPrintListener.onPrintFinish(error);
        }
    }

    @Override
    public String getName() {
        // This name is the key for the saved meter address and is also the device name given to
        // the USB service.
        return "Digitax";
    }
}
