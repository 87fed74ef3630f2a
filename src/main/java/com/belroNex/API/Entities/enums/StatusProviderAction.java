/*
 * Status provider action decoded from an integer: 0 is MarkUnavailable, 1 is
 * GenerateStreetBooking, and higher values are MarkUnavailable.
 */
package com.belroNex.API.Entities.enums;

public enum StatusProviderAction {
    MarkUnavailable,
    GenerateStreetBooking;

    public static StatusProviderAction getFromOrdinal(int ordinal) {
        if (ordinal < values().length)
            return values()[ordinal];

        return MarkUnavailable;
    }
}
