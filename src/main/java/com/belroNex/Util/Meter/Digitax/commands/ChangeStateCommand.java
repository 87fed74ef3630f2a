/*
 * Builds the "VK" command, whose body is one state byte. HIRED and POB give 1, PAYMENT and PAUSED
 * give 2, and every other state gives 3.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;
import com.belroNex.Util.Meter.belroNexMeterState;

public class ChangeStateCommand extends DigitaxCommand {

    public ChangeStateCommand(final belroNexMeterState state) {
        super("VK", ChangeStateCommand.getStateByte(state));
    }

    private static String getState(final belroNexMeterState state) {
        if (state == belroNexMeterState.HIRED || state == belroNexMeterState.POB) {
            return "1";
        }
        if (state == belroNexMeterState.PAYMENT || state == belroNexMeterState.PAUSED) {
            return "2";
        }
        return "3";
    }

    /**
     * A fresh array is made for each call, so no command shares its body with another.
     */
    private static byte[] getStateByte(final belroNexMeterState state) {
        if (state == belroNexMeterState.HIRED || state == belroNexMeterState.POB) {
            return new byte[] { 1 };
        }
        if (state == belroNexMeterState.PAYMENT || state == belroNexMeterState.PAUSED) {
            return new byte[] { 2 };
        }
        return new byte[] { 3 };
    }
}
