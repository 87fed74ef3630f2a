/*
 * A single-letter "D" command sent without any body bytes.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class RequestMeterDataCommand extends DigitaxCommand {

    public RequestMeterDataCommand() {
        super("D");
    }
}
