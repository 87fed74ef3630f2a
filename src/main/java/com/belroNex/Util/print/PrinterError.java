/*
 * Result codes for print callbacks; None is success, and Printer.getError maps the others to
 * messages.
 */
package com.belroNex.Util.print;

public enum PrinterError {
    None,
    Busy,
    MissingPaper,
    PoweredOff,
    PaperLeverIsOpen,
    NoAnswer,
    DataError
}
