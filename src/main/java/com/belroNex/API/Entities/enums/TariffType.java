/*
 * Tariff kinds: distance, hackney, hackney plus, and time based.
 */
package com.belroNex.API.Entities.enums;

public enum TariffType {
    DISTANCE,
    HACKNEY,
    HACKNEYPLUS,
    TIME
}
