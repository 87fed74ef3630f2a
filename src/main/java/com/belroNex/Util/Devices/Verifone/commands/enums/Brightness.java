/*
 * Three brightness levels in rising order, so Low has ordinal 0 and High has ordinal 2.
 */
package com.belroNex.Util.Devices.Verifone.commands.enums;

public enum Brightness
{
	Low, Medium, High
}
