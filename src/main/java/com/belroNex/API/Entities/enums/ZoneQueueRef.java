/*
 * Zone queue reference, Driver or Vehicle, decoded from an integer. Values above 1 decode as
 * Driver.
 */
package com.belroNex.API.Entities.enums;

public enum ZoneQueueRef {
    Driver,
    Vehicle;

    public static ZoneQueueRef getFromOrdinal(int ordinal) {
        if (ordinal < values().length)
            return values()[ordinal];

        return Driver;
    }
}
