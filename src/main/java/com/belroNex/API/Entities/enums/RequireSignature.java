/*
 * Signature requirement decoded from an integer: 0 is No, 1 is Yes, 2 is YePerVia, and higher
 * values are No.
 */
package com.belroNex.API.Entities.enums;

public enum RequireSignature {
    No,
    Yes,
    YePerVia;

    public static RequireSignature getFromOrdinal(int ordinal) {
        if (ordinal < values().length)
            return values()[ordinal];

        return No;
    }
}
