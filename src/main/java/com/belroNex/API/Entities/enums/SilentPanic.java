/*
 * Silent panic mode decoded from an integer. Values 0 to 2 map in order, and higher values become
 * Disabled.
 */
package com.belroNex.API.Entities.enums;

public enum SilentPanic {
    Disabled, DriverDisabled, DispatchDisabled;

    public static SilentPanic getFromOrdinal(int ordinal) {
        if (ordinal < values().length)
            return values()[ordinal];

        return Disabled;
    }
}
