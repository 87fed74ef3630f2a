/*
 * Builds the "PS" command: the byte 1, then the line's bytes from getBytes. The buffer is sized
 * from the string's character count plus one.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class PrinterPrintString extends DigitaxCommand {

    public PrinterPrintString(final String line) {
        super("PS", PrinterPrintString.getData(line));
    }

    private static byte[] getData(final String string) {
        final byte[] packege = new byte[string.length() + 1];

        packege[0] = 1;

        System.arraycopy(string.getBytes(), 0, packege, 1, string.length());
        return packege;
    }
}
