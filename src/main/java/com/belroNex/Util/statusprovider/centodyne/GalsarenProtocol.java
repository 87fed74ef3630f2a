/*
 * Reads a status stream one byte at a time and turns known bytes into Status events for a
 * listener. receiveCommand yields one-byte commands. processCommand logs each command in hex to
 * standard output, maps 0x30 to Offline and 0x31 to Online, and ignores every other byte. The
 * listener comes from setStatusListener and may stay null, in which case status changes are
 * dropped. The protocol declares reading and sending as required and file sending as not, and it
 * supplies no keep-alive command.
 */
package com.belroNex.Util.statusprovider.centodyne;

import com.belroNex.Util.Devices.Connection.ClientProtocol;
import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandFile;
import com.belroNex.Util.Devices.Connection.FileClientConnection;
import com.belroNex.Util.mMath;
import com.belroNex.Util.statusprovider.IStatusProviderListener;
import com.belroNex.Util.statusprovider.IStatusProviderProtocol;
import com.belroNex.Util.statusprovider.Status;

import java.io.IOException;

@SuppressWarnings("PointlessBooleanExpression")
public class GalsarenProtocol extends ClientProtocol implements IStatusProviderProtocol {

    private IStatusProviderListener mCommandListener;

    @Override
    protected byte[] receiveCommand() throws IOException {
        byte buffer[] = new byte[1];

        // Returns null unless read reports exactly one byte, so an end-of-stream or empty read
        // yields no command.
        if(read(buffer, 0, 1) == 1)
            return buffer;
        return null;
    }


    @Override
    protected void sendCommand(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    protected void processCommand(byte[] command) {
        System.out.println("COMMAND RECEIVED ##################");

        System.out.println(mMath.hex(command, 0));

        System.out.println("END COMMAND RECEIVED ##################");

        // Only the first byte is examined, so the array must not be empty; arrays built by
        // receiveCommand always hold exactly one byte.
        byte uid = command[0];

        switch (uid) {
        case 0x30:
            onStatusChanged(Status.Offline);
            break;
        case 0x31:
            onStatusChanged(Status.Online);
            break;

        default:
            break;
        }

    }

    @Override
    protected Command keepAlive() {
        return null;
    }

    private void onStatusChanged(Status status) {
        if (mCommandListener != null)
            mCommandListener.onStatusChanged(status);
    }

    @Override
    public void setStatusListener(IStatusProviderListener commandListener) {
        mCommandListener = commandListener;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean requiresRead() {
        return true;
    }

    @Override
    public boolean requiresSend() {
        return true;
    }

    @Override
    public boolean requiresSendFile() {
        return false;
    }

    @Override
    public void sendFileCommand(FileClientConnection client,
            byte[] command) throws IOException {
        //Not Supported

    }

    @Override
    protected void sendFileFailed(CommandFile fcommand) {

    }


}
