/*
 * Builds the "EX" command, whose four-byte body encodes the extras amount in hundredths.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class SetExtrasCommand extends DigitaxCommand {

    public SetExtrasCommand(final double fare) {
        super("EX", SetExtrasCommand.getFareBytes(fare));
    }

    /**
     * For example, 12.34 rounds to 1234; the first three bytes from getLSBMSB fill the body, and
     * 0x35 is always the fourth byte.
     */
    private static byte[] getFareBytes(final double fare) {
        byte[] data = new byte[4];
        System.arraycopy(DigitaxCommand.getLSBMSB((int) Math.round(fare * 100)), 0, data, 0, 3);
        data[3] = 0x35;
        return data;
    }
}
