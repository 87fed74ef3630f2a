/*
 * Base class for printers. It keeps one connection listener and relays connection events to it,
 * and it provides static helpers that pad label/value lines and map a PrinterError to a message
 * resource. Subclasses update their own state before calling the on… methods, and they implement
 * start and stop for their link.
 */
package com.belroNex.Util.print;

import com.belroNex.DriverMC.R;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;

public abstract class Printer implements IPrint, IConnectionServiceListener {
    /**
     * Only one listener is held; addListener replaces any earlier one.
     */
    private IConnectionServiceListener mListener;

    public static String getLineText(String label, String value, int columns) {
        // width is the space left after the label. If the label is exactly columns long, the value
        // is appended unpadded. If the label is longer, width is negative and a spec such as %-3s
        // left-justifies the value. A value wider than width is not cut.
        int width = columns - label.length();
        return label + (width == 0 ? value : String.format("%" + Integer.toString(width) + "s", value));
    }

    public static int getError(PrinterError error) {
        // Errors without their own case (None, Busy and NoAnswer) all fall back to the no-answer
        // message.
        switch (error) {
            case MissingPaper:
                return R.string.print_error_missing_paper;
            case PoweredOff:
                return R.string.print_error_power_off;
            case PaperLeverIsOpen:
                return R.string.print_error_lever_open;
            case DataError:
                return R.string.printer_error;
            default:
                return R.string.print_error_no_answer;
        }
    }

    /**
     * Barcode type codes passed as the type argument of printBarCode.
     */
    public static class BarCode {
        public static final byte UPC_A = 0;
        public static final byte UPC_E = 1;
        public static final byte EAN13 = 2;
        public static final byte EAN8 = 3;
        public static final byte CODE39 = 4;
        public static final byte ITF = 5;
        public static final byte NW7 = 6;
    }

    @Override
    public void addListener(IConnectionServiceListener listener) {
        mListener = listener;
    }

    @Override
    public void removeListener(IConnectionServiceListener listener) {
        mListener = null;
    }

    @Override
    public void onConnecting() {
        // Each relay does nothing when no listener is registered.
        if (mListener != null)
            mListener.onConnecting();
    }

    @Override
    public void onConnected() {
        if (mListener != null)
            mListener.onConnected();
    }

    @Override
    public void onDisconnected() {
        if (mListener != null)
            mListener.onDisconnected();
    }

    abstract public void start();

    public abstract void stop();
}
