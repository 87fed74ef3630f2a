/*
 * Builds the "KP" command, whose body is exactly one key byte.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class KeyPressedCommand extends DigitaxCommand {

    /**
     * A shared, ready-built instance that sends key byte 0x88.
     */
    public static final KeyPressedCommand K2_LONG = new KeyPressedCommand((byte) (0x88));

    public KeyPressedCommand(final byte key) {
        super("KP", KeyPressedCommand.getBody(key));
    }

    private static byte[] getBody(final byte key) {
        return new byte[] { key };
    }
}
