/*
 * The figure to display, decoded from an integer. An index of 4 or above falls back to Price.
 */
package com.belroNex.API.Entities.enums;

public enum DisplayType {
    Price, Cost, Mileage, MileageAndPriceOnComplete;

    public static DisplayType getFromOrdinal(int ordinal) {
        if (ordinal < values().length)
            return values()[ordinal];

        return Price;
    }
}
