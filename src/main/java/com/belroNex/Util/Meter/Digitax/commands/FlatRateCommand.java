package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class FlatRateCommand extends DigitaxCommand {

    /**
     * Fare in hundredths as decimal text, rounded to the nearest hundredth: 12.50 gives "1250".
     */
    public FlatRateCommand(final double fare) {
        super("FF", Integer.toString((int) Math.round(fare * 100)));
    }
}
