/*
 * Payment lifecycle labels sent with payment analytics events.
 */
package com.belroNex.Util.payment;

public enum PaymentDeviceStatus {
    STARTED,
    SUCCEEDED,
    FAILED
}
