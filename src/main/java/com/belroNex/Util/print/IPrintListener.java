/*
 * Callback for IPrint.print; XMLPrinter treats None as success.
 */
package com.belroNex.Util.print;

public interface IPrintListener {
    public abstract void onPrintFinish(PrinterError error);
}
