/*
 * Plain mutable record of the values a meter reports, read and written through public fields;
 * numeric fields are ints, card details are strings and the signature is raw bytes.
 */
package com.belroNex.Util.Meter;

import com.belroNex.API.PaymentType;

/**
 * Data reported by the meter
 */
public class belroNexMeterData {
	public int Meter;
	public int Mileage;
	public int Tolls;
	public int Surcharge;
	public int Extras;
	public int Tip;
	public int Waiting;
	public int WaitingPrice;
	public int DriverRating;
	public PaymentType PaymentType;
	public byte[] Signature;
	public String CardNumber;
	public String CardAuthCode;
	public String CardExpiryYear;
	public String CardExpiryMonth;
	public String ExternalTripId;
	public int Passengers;
	public int Commission;
}
