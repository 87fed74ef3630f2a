/*
 * Callbacks a printer receives when its link comes up or drops.
 */
package com.belroNex.Util.print;

public interface IBTPrinterListener {
    public abstract void connected();

    public abstract void disconnected();
}
