package com.belroNex.API.Entities.enums;

public enum SharedType {
    SplitPerSegments, EachSegment, CurrentOnly, PerPassenger, SplitPerPassenger;

    /**
     * The parameter is an ordinal. Values at or past five return SplitPerSegments.
     */
    public static SharedType getFromOrdinal(int BypassRules) {
        if (BypassRules < values().length)
            return values()[BypassRules];

        return SplitPerSegments;
    }
}
