/*
 * Whether a driver signature is required, decoded from an integer. A value of 2 or more decodes as
 * No.
 */
package com.belroNex.API.Entities.enums;

public enum RequireDriverSignature {
    No,
    Yes;

    public static RequireDriverSignature getFromOrdinal(int ordinal) {
        if (ordinal < values().length)
            return values()[ordinal];

        return No;
    }
}
