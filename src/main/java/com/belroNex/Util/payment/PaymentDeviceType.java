/*
 * Device names; init treats only PAYWORKS specially, all others external.
 */
package com.belroNex.Util.payment;

public enum PaymentDeviceType {
    PAYPAL,
    PAYLEVEN,
    PAYWORKS
}
