/*
 * Whether mileage shows the actual or the charged distance, decoded from an integer. An index of 2
 * or more yields ACTUAL.
 */
package com.belroNex.API.Entities.enums;

public enum DisplayMileageType {
    ACTUAL,
    CHARGED;

    public static DisplayMileageType getFromOrdinal(int displayMileageType) {
        if (displayMileageType < values().length)
            return values()[displayMileageType];

        return ACTUAL;
    }
}
