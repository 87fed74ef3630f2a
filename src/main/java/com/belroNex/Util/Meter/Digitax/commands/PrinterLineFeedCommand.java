/*
 * A "PL" command whose body is always the single byte 1.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class PrinterLineFeedCommand extends DigitaxCommand {

    public PrinterLineFeedCommand() {
        super("PL", new byte[] { 1 });
    }
}
