/*
 * A "RM" command sent without any body bytes.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class RequestMeterStatusCommand extends DigitaxCommand {

    public RequestMeterStatusCommand() {
        super("RM");
    }
}
