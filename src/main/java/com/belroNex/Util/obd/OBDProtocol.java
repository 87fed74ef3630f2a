/*
 * Drives an OBD adapter over a text exchange: each command is sent ending in a carriage return,
 * and each reply is read up to the '>' prompt. Every command goes both to the base class's send
 * queue and to a local FIFO, and each reply is paired with the head of that FIFO, so the two must
 * stay in the same order. A reset reply queues the setup commands and reports onConfigured. Speed
 * replies go to the listener, and any failed command triggers a fresh reset.
 */
package com.belroNex.Util.obd;

import com.belroNex.Util.Devices.Connection.ClientProtocol;
import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandFile;
import com.belroNex.Util.Devices.Connection.FileClientConnection;
import com.belroNex.Util.obd.commands.AdaptiveTimingCommand;
import com.belroNex.Util.obd.commands.EchoOffCommand;
import com.belroNex.Util.obd.commands.HeadersOffCommand;
import com.belroNex.Util.obd.commands.LineFeedOffCommand;
import com.belroNex.Util.obd.commands.MemoryOffCommand;
import com.belroNex.Util.obd.commands.ResetCommand;
import com.belroNex.Util.obd.commands.SelectProtocolCommand;
import com.belroNex.Util.obd.commands.SpeedCommand;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Pattern;

/***
 * Protocol used to connect and query the OBD
 */
public class OBDProtocol extends ClientProtocol {

    /**
     * Commands to be send to the OBD
     */
    BlockingQueue<OBDCommand> mMessageQueue;

    /**
     * Listener for the meter updates
     */
    IOBDCommandListener mListener;

    /**
     * List of errors from the OBD2
     */
    private final Error[] ERRORS = new Error[]{
            new Error("UNABLE TO CONNECT", false),
            new Error("BUS INIT... ERROR", false),
            new Error("?", false),
            new Error("NO DATA", false),
            new Error("STOPPED", false),
            new Error("ERROR", false),
            new Error("7F 0[0-9] 12", true)
    };

    private static Pattern NON_DIGITS_PATTERN = Pattern.compile("([^\\d.])+");

    public OBDProtocol(IOBDCommandListener listener) {
        mListener = listener;
        // Holds at most 100 pending commands; add throws IllegalStateException once the queue is
        // full.
        mMessageQueue = new ArrayBlockingQueue<>(100);
    }

    /**
     * Use to read the value obtained from the OBD, up to the '>' prompt.
     */
    @Override
    protected byte[] receiveCommand() throws IOException {
        StringBuilder stringBuilder = new StringBuilder();

        byte[] buf = new byte[1];
        // Stops at the prompt or at end of stream, which read signals with -1; the prompt itself
        // is not kept.
        while (read(buf, 0, 1) > -1) {
            char ch = (char) buf[0];

            if (ch != '>') {
                stringBuilder.append(ch);
            } else {
                break;
            }
        }

        System.out.println("%%%%%%%%%%%%%%%%%%%");
        System.out.println("RECEIVED:" + stringBuilder.toString());
        System.out.println("%%%%%%%%%%%%%%%%%%%");

        return stringBuilder.toString().getBytes();
    }

    /***
     * Use to write data into the OBD, terminated by a carriage return.
     */
    @Override
    protected void sendCommand(byte[] command) throws IOException {
        if (command != null) {
            ByteBuffer buff = ByteBuffer.allocate(command.length + 1);
            buff.put(command);
            // Appends a carriage return (byte 13), which ends each command line for the adapter.
            buff.put((byte) 13);

            byte[] sb = buff.array();

            System.out.println("%%%%%%%%%%%%%%%%%%%");
            System.out.println("SEND:" + new String(sb, 0, sb.length));
            System.out.println("%%%%%%%%%%%%%%%%%%%");

            write(sb, 0, sb.length);
        }
    }

    @Override
    protected Command keepAlive() {
        return null;
    }

    @Override
    protected void processCommand(byte[] data) {
        String output = new String(data).toString().replaceAll("SEARCHING", "").replaceAll("\\s", "");

        OBDCommand command = null;
        try {
            // Blocks until a command is queued, because the reply belongs to the oldest
            // outstanding command. If interrupted, the interrupt flag is restored and the reply is
            // dropped.
            command = mMessageQueue.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }

        Error error = hasErrors(output);

        // With no error, leftover BUSINIT text and dots are stripped so the command's hex parser
        // sees only hex digits; any other character makes convertData return null.
        if (error == null)
            onCommand(command, output.replaceAll("(BUS INIT)|(BUSINIT)|(\\.)", ""), error);
        else
            onCommand(command, output, error);
    }

    /***
     *
     * @param command The command that has been processed
     * @param output The result from the command
     * @param error The error found in the output, or null if there is none
     */
    private void onCommand(OBDCommand command, String output, Error error) {
        try {
            System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
            System.out.println(command.getClass().getName());
            System.out.println(output);
            System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");

            command.setResponse(output, error);

            if (mListener != null && SpeedCommand.class.isInstance(command)) {
                SpeedCommand speedCommand = (SpeedCommand) command;
                // A null value, from an error reply or from non-hex data, is reported as 0 km/h.
                mListener.speed(speedCommand.getValue() != null ? speedCommand.getValue().intValue() : 0);

            } else if (ResetCommand.class.isInstance(command)) {

                // These setup commands queue one behind another, and the speed request made by
                // onConfigured lands after all of them.
                addODBCommand(new EchoOffCommand());
                addODBCommand(new MemoryOffCommand());
                addODBCommand(new LineFeedOffCommand());
                addODBCommand(new HeadersOffCommand());
                addODBCommand(new AdaptiveTimingCommand(1));
                addODBCommand(new SelectProtocolCommand(ObdProtocols.AUTO));

                if (mListener != null) mListener.onConfigured();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * Add an OBD Command to the stack. This will be sent to the OBD when available or possible.
     *
     * @param command
     */
    private void addODBCommand(OBDCommand command) {
        // Both queues receive the command in the same call, which keeps the reply-to-command
        // pairing in processCommand aligned.
        mMessageQueue.add(command);
        addCommand(command);
    }

    /**
     * Reset the OBD, dropping any pending commands.
     */
    public void config() {
        // Pending sends and the local FIFO are cleared together, so they stay aligned before the
        // reset is queued.
        if (mConnection != null) mConnection.clearCommands();

        mMessageQueue.clear();

        addODBCommand(new ResetCommand());
    }

    public void requestSpeed() {
        addODBCommand(new SpeedCommand());
    }

    private Error hasErrors(String value) {

        // Normalised the same way as the stored messages, so "BUS INIT... ERROR" is compared as
        // "BUSINIT...ERROR".
        value = value.replaceAll("\\s", "").toUpperCase();

        // The first match in array order wins. For example, "BUSINIT...ERROR" is reported as the
        // BUS INIT entry even though it also contains "ERROR".
        for (Error error : ERRORS) {
            if (error.isError(value)) {
                return error;
            }
        }

        return null;
    }

    @Override
    public void commandFailed(Command command) {
        // Every failure ends in a reset; a failed speed command also tells the listener first, so
        // it can mark the source unavailable.
        if (SpeedCommand.class.isInstance(command)) {
            if (mListener != null) mListener.speedTimeout();

            System.out.println("commandFailed");
            config();
        } else {
            config();
        }
    }

    @Override
    public int getRetryTimes() {
        return 1;
    }

    @Override
    public long getTimeout() {
        return 5;
    }

    @Override
    public boolean requiresSendFile() {
        return false;
    }

    @Override
    public void sendFileCommand(FileClientConnection connection, byte[] data) throws IOException {

    }

    @Override
    protected void sendFileFailed(CommandFile command) {

    }

    @Override
    public boolean requiresSend() {
        return true;
    }

    @Override
    public boolean requiresRead() {
        return true;
    }

    /***
     * Error reported from the OBD.
     * Can use regex or just a normal query to determine if an error has been reported.
     */
    static class Error {

        private final String mMessage;
        private final boolean mRegExp;

        public Error(String message, boolean isRegExp) {
            // Whitespace is removed and the text uppercased so entries compare directly against
            // normalised replies.
            mMessage = message.replaceAll("\\s", "").toUpperCase();
            mRegExp = isRegExp;
        }

        public boolean isError(String value) {
            // Regex entries must match the whole reply, while plain entries match anywhere in it,
            // so "NODATA" inside a longer reply still counts.
            return mRegExp ? value.matches(mMessage) : value.contains(mMessage);
        }
    }
}
