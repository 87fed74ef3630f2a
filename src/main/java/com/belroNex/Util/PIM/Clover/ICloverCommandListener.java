/*
 * Callbacks that CloverProtocol.processCommand invokes, one per recognised incoming command name,
 * with values read from the message.
 */
package com.belroNex.Util.PIM.Clover;

import com.belroNex.Util.PIM.belroNexPaymentData;

/**
 * Listener for received Clover commands
 */
public interface ICloverCommandListener {

    @SuppressWarnings("unused")
    void payment(belroNexPaymentData paymentData);

    void file(String name, String extra);

    void route();

    @SuppressWarnings("unused")
    void request(String source);

    void panic();

    void email(int paymentId, String email);

    @SuppressWarnings("unused")
    void get(String key, String value);

}
