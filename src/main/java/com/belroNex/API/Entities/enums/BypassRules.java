/*
 * A Yes/No flag decoded from an integer. Ordinals of 2 and above fall back to No.
 */
package com.belroNex.API.Entities.enums;

public enum BypassRules {
    No, Yes;

    public static BypassRules getFromOrdinal(int ordinal) {
        if (ordinal < values().length)
            return values()[ordinal];

        return No;
    }
}
