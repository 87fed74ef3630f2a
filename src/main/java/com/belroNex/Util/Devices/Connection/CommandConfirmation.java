/*
 * Outcome of matching received data: NO keeps waiting, POSITIVE confirms, NEGATIVE ends the wait
 * unconfirmed.
 */
package com.belroNex.Util.Devices.Connection;

public enum CommandConfirmation {
	NO, POSITIVE, NEGATIVE
}
