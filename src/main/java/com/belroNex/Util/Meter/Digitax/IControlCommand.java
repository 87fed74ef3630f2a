/*
 * Callback passed to DigitaxCommand.receiveCommand for received control bytes.
 */
package com.belroNex.Util.Meter.Digitax;

public interface IControlCommand {
    public void receivedControl(byte[] bytes);
}
