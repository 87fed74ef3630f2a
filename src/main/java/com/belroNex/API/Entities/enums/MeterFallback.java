/*
 * Fallback mode decoded from an integer. Values 0 to 2 map in declaration order, and higher values
 * become Required.
 */
package com.belroNex.API.Entities.enums;

public enum MeterFallback {
    Required,
    UseInAppMeter,
    Capture;

    public static MeterFallback getFromOrdinal(int ordinal) {
        if (ordinal < values().length)
            return values()[ordinal];

        return Required;
    }
}
