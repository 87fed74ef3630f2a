package com.belroNex.Util.obd;

/**
 * Protocol numbers of the ELM327 "AT SP n" command. AUTO lets the adapter detect the vehicle's
 * protocol.
 */
public enum ObdProtocols {
    AUTO('0');

    private final char value;

    private ObdProtocols(char value) {
        this.value = value;
    }

    public char getValue() {
        return value;
    }
}
