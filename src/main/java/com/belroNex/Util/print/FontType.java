/*
 * Printer fonts A to E and two special fonts, each with a numeric id from 0 to 6 returned by
 * getValue.
 */
package com.belroNex.Util.print;

public enum FontType {
    FontA(0),
    FontB(1),
    FontC(2),
    FontD(3),
    FontE(4),
    SpecialA(5),
    SpecialB(6);
    private final int value;

    private FontType(int id) {
        value = id;
    }

    public final int getValue() {
        return value;
    }
}
