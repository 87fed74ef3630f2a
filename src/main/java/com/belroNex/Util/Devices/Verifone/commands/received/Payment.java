/*
 * Handles the "P" payment message: check feeds the XML to the constructor's TripInfo and always
 * accepts, then execute passes that same object to onPayment.
 */
package com.belroNex.Util.Devices.Verifone.commands.received;

import com.belroNex.Util.Devices.Verifone.TripInfo;
import com.belroNex.Util.Devices.Verifone.VerifoneProtocol;

/**
 * 'Payment' Verifone command
 */
public class Payment extends ReceivedCommand
{
	public static final String COMMAND = "P";

	private TripInfo mTripInfo;


	public Payment(TripInfo tripInfo)
	{
		mTripInfo = tripInfo;
	}

	@Override
	public void execute(VerifoneProtocol controller)
	{
		controller.onPayment(mTripInfo);
	}

	@Override
	public boolean check(String input)
	{
		parsePaymentData(input);
		return true;
	}

	private void parsePaymentData(String meterString)
	{
		// The return value of from is discarded, and a null TripInfo from the constructor makes
		// this throw.
		mTripInfo.from(meterString);
	}
}
