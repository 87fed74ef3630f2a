/*
 * Signature display setting decoded from an integer: 0 is No, 1 is Yes, 2 is Cost, and higher
 * values are No.
 */
package com.belroNex.API.Entities.enums;

public enum SignatureDisplayType {
    No,
    Yes,
    Cost;

    public static SignatureDisplayType getFromOrdinal(int ordinal) {
        if (ordinal < values().length)
            return values()[ordinal];

        return No;
    }
}
