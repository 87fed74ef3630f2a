/*
 * Builds the "BT" command, whose body is just the tariff byte it is given.
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class SelectTariffCommand extends DigitaxCommand {

    public SelectTariffCommand(final byte tariff) {
        super("BT", new byte[] { tariff });
    }
}
