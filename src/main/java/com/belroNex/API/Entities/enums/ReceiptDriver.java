package com.belroNex.API.Entities.enums;

public enum ReceiptDriver {
    PSV,
    Ref;

    /**
     * Maps by declaration position, so keep the order. Out-of-range ordinals return PSV.
     */
    public static ReceiptDriver getFromOrdinal(int displayMileageType) {
        if (displayMileageType < values().length)
            return values()[displayMileageType];

        return PSV;
    }
}
