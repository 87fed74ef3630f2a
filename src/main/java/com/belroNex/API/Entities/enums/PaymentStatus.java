/*
 * Payment states: new, processing, processed, and process requested.
 */
package com.belroNex.API.Entities.enums;

public enum PaymentStatus {
    NEW,
    PROCESSING,
    PROCESSED,
    PROCESS_REQUESTED
}
