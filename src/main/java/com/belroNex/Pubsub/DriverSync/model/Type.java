/*
 * Six plain enum constants, each spelled in lowercase, with no fields or methods.
 */
package com.belroNex.Pubsub.DriverSync.model;

public enum Type  {
	message,
	offer,
	sync,
	logout,
	sms,
	host	
}
