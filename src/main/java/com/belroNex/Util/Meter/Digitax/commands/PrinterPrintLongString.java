/*
 * Builds the "PW" command: a seven-byte header holding alignment, two fixed 1s, zoom, a 0, and the
 * text length low byte then high byte, followed by the text. The underline and inverse flags are
 * accepted but change no byte.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;
import com.belroNex.Util.print.TextAlign;

public class PrinterPrintLongString extends DigitaxCommand {

    public PrinterPrintLongString(final String string, final TextAlign align, final boolean medium, final boolean small, final boolean underline, final boolean bold,
            final boolean inverse) {
        super("PW", PrinterPrintLongString.getData(string, align, medium, small, underline, bold, inverse));
    }

    private static byte[] getData(final String string, final TextAlign align, final boolean medium, final boolean small, final boolean underline, final boolean bold,
            final boolean inverse) {
        // 7 header bytes followed by the text
        final byte[] packege = new byte[string.length() + 7];
        // CENTER gives 1; LEFT and every other alignment give 0.
        packege[0] = getAlignment(align);
        packege[1] = 1;
        packege[2] = 1;
        packege[3] = getZoom(bold, medium, small);
        packege[4] = 0;
        // The length is split low byte first. For example, 300 characters (0x12C) give 0x2C, then
        // 0x01.
        packege[5] = (byte) (string.length() & 0xff);
        packege[6] = (byte) (string.length() >> 8 & 0xff); // string length, high byte

        System.arraycopy(string.getBytes(), 0, packege, 7, string.length());
        return packege;
    }

    private static byte getAlignment(final TextAlign align) {
        return (byte) (align == TextAlign.CENTER ? 1 : 0);
    }

    /**
     * medium wins over the other flags and gives 1; otherwise bold gives 3, small gives 0, and
     * plain text gives 2.
     */
    private static byte getZoom(final boolean bold, final boolean medium, final boolean small) {
        if (medium) {
            return 1;
        }

        return (byte) (bold ? 3 : small ? 0 : 2);
    }
}
