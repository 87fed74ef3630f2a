package com.belroNex.Util.obd;

import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandConfirmation;
import com.belroNex.Util.Devices.Connection.CommandFile;

import java.util.ArrayList;
import java.util.List;

/***
 * Used to execute a command on the OBD
 * @param <V> The result from the command
 */
public abstract class OBDCommand<V> extends Command<String> {

    private String mRawData;
    private V mValue;

    public OBDCommand(String name) {
        super(name);
    }

    public OBDCommand(String name, long timeout) {
        super(name, timeout);
    }

    public OBDCommand(String name, CommandFile file, long timeout) {
        super(name, file, timeout);
    }

    @Override
    public byte[] getBytes() {
        if (mData == null)
            return null;
        else
            return mData.getBytes();
    }

    /**
     * On error the raw text is still stored, but mValue keeps its previous value, which is null
     * for a new command.
     */
    public void setResponse(String rawData, OBDProtocol.Error error) {
        mRawData = rawData;

        // Calculate the value and convert the data to an Int list
        if (error == null) {
            List<Integer> info = convertData(rawData);
            mValue = calculate(info);
        }
    }

    /***
     * Converts the raw hexadecimal response into a list of byte values.
     *
     * @param str The raw data received from the OBD
     * @return A list containing the hexadecimal data, or null if the data is not hexadecimal.
     */
    protected List<Integer> convertData(String str) {
        // Only upper-case hex with no spaces is accepted; processCommand strips whitespace first.
        // For example, "410D32" gives [0x41, 0x0D, 0x32] = [65, 13, 50]. An odd trailing character
        // is dropped, and an empty string returns null.
        if (str.matches("([0-9A-F])+")) {
            final List<Integer> list = new ArrayList<>();

            int pos1 = 0;
            int pos2;
            for (pos2 = 2; pos2 <= str.length(); pos2 += 2) {
                list.add(Integer.decode("0x" + str.substring(pos1, pos2)));
                pos1 = pos2;
            }

            return list;
        } else {
            // If we get non hexadecimal value. It's corrupted
            return null;
        }
    }

    protected abstract V calculate(List<Integer> info);

    public String getRawData() {
        return mRawData;
    }

    public V getValue() {
        return mValue;
    }

    @Override
    public boolean willWaitConfirmation() {
        return true;
    }

    @Override
    public CommandConfirmation isConfirmationCommand(byte[] message) {
        return CommandConfirmation.POSITIVE;
    }
}
