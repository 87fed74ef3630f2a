/*
 * Four meter volume levels, from Mute at ordinal 0 up to Loud at ordinal 3.
 */
package com.belroNex.Util.Devices.Verifone.commands.enums;

/**
 * Meter volume
 */
public enum Volume
{
	Mute, Low, Medium, Loud
}
