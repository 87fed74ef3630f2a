/*
 * Progress states of a booking, in declared order.
 */
package com.belroNex.domain.booking.model;

public enum BookingStatus {
    ENROUTE,
    ARRIVED,
    DROPPINGOFF,
    COMPLETED,
    UNAVAILABLE
}
