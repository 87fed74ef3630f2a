/*
 * Three hide options, looked up by ordinal; any index of 3 or more falls back to none.
 */
package com.belroNex.API.Entities;

public enum HideValues {
    none,
    all_screens,
    until_pob;

    public static HideValues getFromOrdinal(int value) {
        if (value < HideValues.values().length)
            return HideValues.values()[value];
        return HideValues.none;
    }
}
