package com.belroNex.Util.obd;

import java.util.List;

/***
 * Base for AT commands, whose responses are not parsed as hexadecimal data.
 * @param <V> The result from the command
 */
public abstract class OBDATCommand<V> extends OBDCommand<V> {

    public OBDATCommand(String CMD) {
        super(CMD);
    }

    @Override
    protected List<Integer> convertData(String str){
        // AT replies are plain text, so calculate always receives null for these commands.
        return null;
    }
}
