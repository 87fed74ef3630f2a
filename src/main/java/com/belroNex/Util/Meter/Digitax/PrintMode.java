/*
 * Four print modes pairing Normal or Double with 16 or 24.
 */
package com.belroNex.Util.Meter.Digitax;

public enum PrintMode {
	Normal16,
	Double16,
	Normal24,
	Double24
}
