package com.belroNex.API.Entities.enums;

/**
 * Type of tip
 */
public enum TipType {
    /**
     * The constants have no explicit values, so renaming changes name() and reordering changes
     * ordinals.
     */
    PERCENTAGE,
    ABSOLUTE
}
