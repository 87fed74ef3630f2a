/*
 * Status query: sends two fixed bytes followed by the caller's status selector. Unlike its parent,
 * it waits for a reply and treats any reply as positive.
 */
package com.belroNex.Util.print.escp;

import com.belroNex.Util.Devices.Connection.CommandConfirmation;

public class PrinterStatusCommand extends EscpCommand {

    public PrinterStatusCommand(byte statusCommand) {
        super(getData(statusCommand));
    }

    private static byte[] getData(byte statusCommand) {
        return new byte[]{0x10, 0x04, statusCommand};
    }


    @Override
    public CommandConfirmation isConfirmationCommand(byte[] data) {
        return CommandConfirmation.POSITIVE;
    }

    @Override
    public boolean willWaitConfirmation() {
        return true;
    }

}
