/*
 * Printer-neutral output contract. As XMLPrinter uses it, a job calls initPrinter, then issues the
 * text, value, line, feed and cut calls inside the init callback, then calls print(listener). The
 * print callback receives the final PrinterError. getPrinterState and the listener methods expose
 * the connection state separately from printing.
 */
package com.belroNex.Util.print;

import android.graphics.Bitmap;

import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;

public interface IPrint {

    /**
     * type is one of the Printer.BarCode constants.
     */
    public abstract void printBarCode(byte type, String code, byte width, byte height);


    public abstract void printText(String text);

    public abstract void printText(String text, TextAlign align);

    public abstract void printText(String text, TextAlign align,
                                   boolean bigHeight, boolean bigWidth,
                                   boolean underline, boolean emphased, boolean italic);

    /**
     * Puts the label on the left and pads the value out to the right edge of the line.
     */
    public abstract void printValue(final String label, final String value);

    public abstract void printValue(final String label, final String value, TextAlign align);

    public abstract void printValue(final String label, final String value, TextAlign align,
                                    boolean bigHeight, boolean bigWidth,
                                    boolean underline, boolean emphased, boolean italic);

    public abstract void printImage(int width, int height, Bitmap image);

    public abstract void printLine();

    /**
     * Sends the job built by the earlier calls; the listener gets None on success or the error.
     */
    public abstract void print(IPrintListener listener);

    void addListener(IConnectionServiceListener listener);

    void removeListener(IConnectionServiceListener listener);

    ConnectionState getPrinterState();

    void lineFeed();

    void lineFeed(int nb);

    void initPrinter(IPrintInitListener listener);

    void feedPapercut();

    void papercut();
}
