/*
 * A "PE" command sent without any body bytes.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class PrinterPrintEjectCommand extends DigitaxCommand {

    public PrinterPrintEjectCommand() {
        super("PE");
    }
}
