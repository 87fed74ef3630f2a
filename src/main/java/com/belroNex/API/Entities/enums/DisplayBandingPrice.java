/*
 * Three modes for showing a banded price, decoded from an integer index.
 */
package com.belroNex.API.Entities.enums;

public enum DisplayBandingPrice {
    DISPLAY_MINIMUM_PRICE,
    DISPLAY_BANDING_PRICE,
    DISPLAY_BANDING_INCREMENTS;

    public static DisplayBandingPrice getFromOrdinal(int displayBandingPrice) {
        // Indices 0 to 2 map directly, and 3 or more yields DISPLAY_MINIMUM_PRICE.
        if (displayBandingPrice < values().length)
            return values()[displayBandingPrice];

        return DISPLAY_MINIMUM_PRICE;
    }
}
