/*
 * A "SR" command sent without any body bytes.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class PrinterSpoolerResetCommand extends DigitaxCommand {

    public PrinterSpoolerResetCommand() {
        super("SR");
    }
}
