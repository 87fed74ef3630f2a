/*
 * Drives a Bluetooth receipt printer. The constructor builds a connection service that owns an
 * ESC/P protocol object, and every output call is forwarded to that protocol unchanged. Connection
 * news arrives by two routes: the service's onConnecting/onConnected/onDisconnected callbacks and
 * the IBTPrinterListener connected/disconnected methods. Both routes update mState before passing
 * the event to the Printer base class, which relays it to its single outside listener. start()
 * must open the link before getPrinterState() can report CONNECTED.
 */
package com.belroNex.Util.print;

import android.content.ContextWrapper;
import android.graphics.Bitmap;

import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.Devices.Connection.BluetoothConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;
import com.belroNex.Util.print.escp.EscpProtocol;

import java.util.List;
import java.util.UUID;

public class BTPrinter extends Printer implements IConnectionServiceListener, IBTPrinterListener {
    /**
     * Line width in characters; getLine pads each label/value pair to exactly this many columns
     * when the text fits.
     */
    private static final int COLS = 32; // Number of text columns
    /**
     * Service UUID handed to the Bluetooth connection service.
     */
    private static final UUID PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private ConnectionService<EscpProtocol> mConnection;
    private boolean mPrintTest; //Printer test mode
    /**
     * State returned by getPrinterState(); it starts DISCONNECTED and changes only in the
     * callbacks below.
     */
    private ConnectionState mState = ConnectionState.DISCONNECTED;

    public BTPrinter(ContextWrapper context, boolean testprint, List<String> validDevices) {
        // The printer id stored in preferences (written back in onConnected) picks the device. The
        // protocol receives this printer and the test-print flag.
        mConnection = new BluetoothConnectionService<>(
                context, belroNexDriverPreference.getInstance(context).getPrinter(), "BT Printer", PRINTER_UUID, new EscpProtocol(this, testprint), null, validDevices, 0);
        // Registers this object so the service's connection events reach the overrides below.
        mConnection.addConnectionListener(this);
    }

    @Override
    public void start() {
        if (mConnection != null) {
            // Starts only from DISCONNECTED, so calling start() while connecting or already
            // connected does nothing.
            if (mConnection.getConnectionState() == ConnectionState.DISCONNECTED)
                mConnection.start();
        }
    }

    @Override
    public void stop() {
        if (mConnection != null) {
            mConnection.stop();
        }
    }

    @Override
    public void onConnecting() {
        mState = ConnectionState.CONNECTING;
        super.onConnecting();
    }

    @Override
    public void onConnected() {
        if (mConnection != null) {
            // Saves the connected device's id so the next BTPrinter built from preferences targets
            // the same device.
            belroNexDriverPreference.getInstance().setPrinter(((BluetoothConnectionService<EscpProtocol>) mConnection).getID());
            // When the protocol's getPrinterStatus() returns true, mState is left as it was and no
            // listener is told. connected() is the other route that sets CONNECTED.
            if (mConnection.getProtocol().getPrinterStatus())
                return;
            mState = ConnectionState.CONNECTED;
            super.onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        mState = ConnectionState.DISCONNECTED;
        super.onDisconnected();
    }

    /*
     * Print Text
     */
    @Override
    public void lineFeed() {
        // Every output method only forwards to the protocol; mConnection is always assigned by the
        // constructor.
        mConnection.getProtocol().lineFeed();
    }

    @Override
    public void lineFeed(int nb) {
        mConnection.getProtocol().lineFeed(nb);
    }

    @Override
    public void initPrinter(IPrintInitListener listener) {
        mConnection.getProtocol().initPrinter(listener);
    }

    @Override
    public void feedPapercut() {
        mConnection.getProtocol().feedPapercut();
    }

    @Override
    public void papercut() {
        mConnection.getProtocol().papercut();
    }

    @Override
    public void printBarCode(byte type, String code, byte width, byte height) {
        mConnection.getProtocol().printBarCode(type, code, width, height);
    }

    @Override
    public void printText(String text) {
        mConnection.getProtocol().printText(text);
    }

    @Override
    public void printText(String text, TextAlign align) {
        mConnection.getProtocol().printText(text, align);
    }

    @Override
    public void printText(String text, TextAlign align,
                          boolean doubleHeight, boolean doubleWidth,
                          boolean underline, boolean emphased, boolean italic) {
        mConnection.getProtocol().printText(text, align, doubleHeight, doubleWidth, underline, emphased, italic);
    }

    @Override
    public void printValue(String label, String value) {
        // For example, label "Total" and value "12.50" give "Total", then 22 spaces, then "12.50",
        // for 32 columns in all.
        printText(getLine(label, value));
    }

    @Override
    public void printValue(String label, String value, TextAlign align) {
        printText(getLine(label, value), align);
    }

    @Override
    public void printValue(String label, String value, TextAlign align,
                           boolean doubleHeight, boolean doubleWidth,
                           boolean underline, boolean emphased, boolean italic) {
        printText(getLine(label, value), align, doubleHeight, doubleWidth, underline, emphased, italic);
    }

    @Override
    public void printImage(int width, int height, Bitmap image) {
        mConnection.getProtocol().printImage(width, height, image);
    }

    @Override
    public void printLine() {
        // The single "-" is right-aligned in 32 columns, and then every space becomes '-', which
        // gives a row of 32 dashes.
        printText(getLine("", "-", '-'));
    }

    @Override
    public void print(IPrintListener listener) {
        mConnection.getProtocol().print(listener);
    }

    private static String getLine(String label, String value) {
        return Printer.getLineText(label, value, COLS);
    }

    /**
     * Replaces every space in the result, including spaces inside the label or value, not only the
     * padding.
     */
    private static String getLine(String label, String value, char separator) {
        return Printer.getLineText(label, value, COLS).replace(' ', separator);
    }

    @Override
    public void connected() {
        // The IBTPrinterListener route to CONNECTED. Unlike onConnected, it skips the status check
        // and the device-id save.
        mState = ConnectionState.CONNECTED;
        super.onConnected();
    }

    @Override
    public void disconnected() {
        mState = ConnectionState.DISCONNECTED;
        // Passes the drop to the connection service instead of calling super, so the base class's
        // listener is not called directly from here.
        mConnection.onDisconnected();
    }

    @Override
    public ConnectionState getPrinterState() {
        return mState;
    }
}
