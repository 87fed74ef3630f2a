/*
 * Callback for initPrinter that carries the PrinterError from preparing the printer.
 */
package com.belroNex.Util.print;

public interface IPrintInitListener {
    public abstract void printerInit(PrinterError error);
}
