/*
 * Wraps raw printer bytes as a connection Command that is sent without waiting for any reply.
 * isCommand lets callers recognise a command by its first two bytes.
 */
package com.belroNex.Util.print.escp;

import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandConfirmation;

public class EscpCommand extends Command<byte[]> {

    public EscpCommand(byte[] data) {
        super(data);
    }

    @Override
    public byte[] getBytes() {
        return mData;
    }

    @Override
    public CommandConfirmation isConfirmationCommand(byte[] data) {
        return CommandConfirmation.NO;
    }

    @Override
    public boolean willWaitConfirmation() {
        return false;
    }

    public boolean isCommand(byte b0, byte b1) {
        byte[] data = getBytes();
        // A null array, or one shorter than two bytes, never matches.
        if (data != null && data.length >= 2)
            return data[0] == b0 && data[1] == b1;
        return false;
    }

}
