/*
 * Rounding rule decoded from an integer: 0 is Ceil, 1 is Round, 2 is Floor, and anything higher is
 * Ceil.
 */
package com.belroNex.API.Entities.enums;

public enum RoundingType {
    Ceil,
    Round,
    Floor;

    public static RoundingType getFromOrdinal(int ordinal) {
        if (ordinal < values().length)
            return values()[ordinal];

        return Ceil;
    }
}
