/*
 * Kinds of booking, with UNKNOWN as the first constant.
 */
package com.belroNex.domain.booking.model;

public enum BookingType {
    UNKNOWN,
    STREETJOB,
    SHAREDSTREETJOB
}
