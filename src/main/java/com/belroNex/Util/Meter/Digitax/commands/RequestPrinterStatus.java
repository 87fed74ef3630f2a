/*
 * A "RP" command sent without any body bytes.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class RequestPrinterStatus extends DigitaxCommand {

    public RequestPrinterStatus() {
        super("RP");
    }
}
