/*
 * A two-value receipt setting decoded from an integer: 0 is PSV, 1 is Ref, and higher values are
 * PSV.
 */
package com.belroNex.API.Entities.enums;

public enum ReceiptDriver {
    PSV,
    Ref;

    public static ReceiptDriver getFromOrdinal(int ordinal) {
        if (ordinal < values().length)
            return values()[ordinal];

        return PSV;
    }
}
