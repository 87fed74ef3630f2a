/*
 * A "LN" command sent without any body bytes.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class DisableCommand extends DigitaxCommand {

    public DisableCommand() {
        super("LN");
    }
}
