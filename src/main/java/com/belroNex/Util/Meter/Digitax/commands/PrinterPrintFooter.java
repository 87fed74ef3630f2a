/*
 * Builds the "PF" command, whose body is always the single byte 1, with a new array made for each
 * instance.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class PrinterPrintFooter extends DigitaxCommand {

    public PrinterPrintFooter() {
        super("PF", PrinterPrintFooter.getData());
    }

    private static byte[] getData() {
        return new byte[] { 1 };
    }
}
