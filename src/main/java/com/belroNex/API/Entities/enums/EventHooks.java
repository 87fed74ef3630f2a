/*
 * Event hook mode: off, on, or on with logging. Indices from 3 upward decode as Disabled.
 */
package com.belroNex.API.Entities.enums;

public enum EventHooks {
    Disabled,
    Enabled,
    EnabledWithLogging;

    public static EventHooks getFromOrdinal(int ordinal) {
        if (ordinal < values().length)
            return values()[ordinal];

        return Disabled;
    }
}
