/*
 * Builds the "PM" command with a two-byte body: the mode's ordinal, then 0. Reordering the
 * PrintMode constants changes the bytes sent.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;
import com.belroNex.Util.Meter.Digitax.PrintMode;

public class PrinterPrintMode extends DigitaxCommand {

    public PrinterPrintMode(final PrintMode mode) {
        super("PM", PrinterPrintMode.getMode(mode));
    }

    private static byte[] getMode(final PrintMode mode) {
        return new byte[] { (byte) mode.ordinal(), 0 };
    }
}
