/*
 * Builds the "PH" command, whose body is always the single byte 1, with a new array made for each
 * instance.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class PrinterPrintHeader extends DigitaxCommand {

    public PrinterPrintHeader() {
        super("PH", PrinterPrintHeader.getData());
    }

    private static byte[] getData() {
        return new byte[] { 1 };
    }
}
