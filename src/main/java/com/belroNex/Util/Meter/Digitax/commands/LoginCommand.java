/*
 * A "LI" command sent without any body bytes.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class LoginCommand extends DigitaxCommand {

    public LoginCommand() {
        super("LI");
    }
}
