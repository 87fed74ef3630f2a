/*
 * Reasons a driver is offline. getFromOrdinal maps ordinal 6 to Login and any ordinal of 7 or
 * higher to Unknown.
 */
package com.belroNex.domain.driver.model;

public enum DriverStatusOfflineReason {
    Unknown,
    LongBreak,
    ShortBreak,
    Logout,
    SoonToClear,
    Penalty,
    Login;

    public static DriverStatusOfflineReason getFromOrdinal(int ordinal) {
        if(ordinal < values().length)
            return values()[ordinal];
        else
            return DriverStatusOfflineReason.Unknown;
    }
}
