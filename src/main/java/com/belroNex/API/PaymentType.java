/*
 * Payment methods, each paired with its text value.
 */
package com.belroNex.API;

public enum PaymentType {
	CARD("CARD"),
	CASH("CASH"),
	INVOICE("INVOICE"),
	DIGITAL("DIGITAL"),
	CARDONE("CARDONE"),
	PREPAIDCARD("PREPAIDCARD"),
	SMSLINK("SMSLINK");
	
	private final String value;
	
	PaymentType(String value) {
		this.value = value;
	}
	
	public final String getValue() {
		return this.value;
	}
	
	/**
	 * Case-insensitive lookup by stored value; unknown or null names fall back to CASH.
	 */
	public static PaymentType valueOfValue(String pName) {
		for (PaymentType v : values()) {
			if (v.getValue().equalsIgnoreCase(pName)) return v;
		}
		return CASH;
	}
}
