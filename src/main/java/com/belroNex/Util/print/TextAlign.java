/*
 * Text alignment for print calls; getValue gives 0 for LEFT, 1 for CENTER and 2 for RIGHT.
 */
package com.belroNex.Util.print;

public enum TextAlign {
    LEFT(0),
    CENTER(1),
    RIGHT(2);
    private final int value;

    private TextAlign(int id) {
        value = id;
    }

    public final int getValue() {
        return value;
    }
}
