/*
 * A "P2" command sent without any body bytes.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class PrintLastReceiptCommand extends DigitaxCommand {

    public PrintLastReceiptCommand() {
        super("P2");
    }
}
