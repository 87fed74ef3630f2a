/*
 * Who raised a panic: nobody, driver, passenger or both.
 */
package com.belroNex.Util.Meter;

public enum PanicType {
	None,
	Driver,
	Passenger,
	Both
}
