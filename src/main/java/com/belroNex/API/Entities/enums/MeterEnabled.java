/*
 * Meter mode decoded from an integer: 0 is Disabled, 1 is Enabled, 2 is Background, and higher
 * values are Disabled.
 */
package com.belroNex.API.Entities.enums;

public enum MeterEnabled {
    Disabled, Enabled, Background;

    public static MeterEnabled getFromOrdinal(int ordinal) {
        if (ordinal < values().length)
            return values()[ordinal];

        return Disabled;
    }
}
