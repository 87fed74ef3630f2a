/*
 * Whether a discount is expressed as a percentage or an absolute amount.
 */
package com.belroNex.API.Entities.enums;

public enum DiscountType {
    PERCENTAGE,
    ABSOLUTE
}
