/*
 * Lists possible fare sources: None, Driver, SoftMeter or HardMeter.
 */
package com.belroNex.domain.payment;

public enum  FareSource {
    None,
    Driver,
    SoftMeter,
    HardMeter
}
