/*
 * A "LM" command sent without any body bytes.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class EnableCommand extends DigitaxCommand {

    public EnableCommand() {
        super("LM");
    }
}
