/*
 * Two display states, where Off is ordinal 0 and On is ordinal 1.
 */
package com.belroNex.Util.Devices.Verifone.commands.enums;

/**
 * Display off/on
 */
public enum Display
{
	Off, On
}
