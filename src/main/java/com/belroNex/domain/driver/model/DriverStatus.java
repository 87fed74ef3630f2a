/*
 * Driver states; getFromOrdinal maps any ordinal at or beyond the constant count to Unknown.
 */
package com.belroNex.domain.driver.model;

public enum DriverStatus {
    Unknown,
    Online,
    Booked,
    Offline;

    public static DriverStatus getFromOrdinal(int ordinal) {
        if(ordinal < values().length)
            return values()[ordinal];
        else
            return DriverStatus.Unknown;
    }

}
