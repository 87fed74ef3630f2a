/*
 * The gesture that triggers panic: three taps or a three-second hold.
 */
package com.belroNex.API.Entities.enums;

public enum PanicAction {
    ThreeTimesTap,
    ThreeSecondsHold;

    /**
     * Integer overload of valueOf. Indices 0 and 1 map in order, and any other index returns null
     * rather than a constant, so callers must check the result.
     */
    public static PanicAction valueOf(int index) {
        switch (index) {
            case 0:
                return PanicAction.ThreeTimesTap;
            case 1:
                return PanicAction.ThreeSecondsHold;
            default:
                return null;
        }
    }
}
