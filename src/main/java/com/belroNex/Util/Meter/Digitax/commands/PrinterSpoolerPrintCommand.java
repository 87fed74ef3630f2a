package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Devices.Connection.CommandConfirmation;
import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class PrinterSpoolerPrintCommand extends DigitaxCommand {

    public PrinterSpoolerPrintCommand() {
        super("SP", PrinterSpoolerPrintCommand.getData());
    }

    private static byte[] getData() {
        return new byte[] { 1, 0, 0, 1 };
    }

    @Override
    public CommandConfirmation isConfirmationCommand(final byte[] result) {
        // The reply must hold at least one byte; index 1 is read only when present. A first byte of 0x06 (ASCII
        // ACK) is a positive confirmation.
        if (result[0] == (byte) 0x06) {
            return CommandConfirmation.POSITIVE;
        } else if ((result[0] == 0x06) || ((result[0] == 0x50) && (result.length > 1) && (result[1] == 0x42)) || ((result[0] == 0x50) && (result.length > 1) && (result[1] == 0x4F))) {
            return CommandConfirmation.NEGATIVE;
        } else {
            return CommandConfirmation.NO;
        }
    }
}
