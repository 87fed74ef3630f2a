/*
 * Builds the "SD" command with the caller's bytes as its body, and reports a fixed package size of
 * 270 (64 × 4 + 14).
 */
package com.belroNex.Util.Meter.Digitax.commands;

import com.belroNex.Util.Meter.Digitax.DigitaxCommand;

public class PrinterSpoolerDataCommand extends DigitaxCommand {

    public PrinterSpoolerDataCommand(final byte[] data) {
        super("SD", data);
    }

    @Override
    public int getPackageSize() {
        return ((64 * 4) + 14);
    }
}
