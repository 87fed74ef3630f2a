/*
 * Whether the roof light stays off or turns on. Indices above 1 give RemainOff.
 */
package com.belroNex.API.Entities.enums;

public enum RooflighAction {
    RemainOff,
    TurnOn;

    public static RooflighAction getFromOrdinal(int ordinal) {
        if (ordinal < values().length)
            return values()[ordinal];

        return RemainOff;
    }
}
