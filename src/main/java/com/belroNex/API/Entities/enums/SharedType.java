/*
 * Five sharing modes by segment or by passenger, decoded from an integer. Indices of 5 and up
 * yield SplitPerSegments.
 */
package com.belroNex.API.Entities.enums;

public enum SharedType {
    SplitPerSegments, EachSegment, CurrentOnly, PerPassenger, SplitPerPassenger;

    public static SharedType getFromOrdinal(int ordinal) {
        if (ordinal < values().length)
            return values()[ordinal];

        return SplitPerSegments;
    }
}
