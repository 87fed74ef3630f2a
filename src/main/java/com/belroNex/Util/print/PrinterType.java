/*
 * Printer kinds: a default type and an EPSON type.
 */
package com.belroNex.Util.print;

public enum PrinterType {
    DEFAULT,
    EPSON
}
