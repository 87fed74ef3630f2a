/*
 * Declares what a meter implementation offers: setup with a MeterType, start, enable and disable,
 * state changes, receipts and last-fare recall, signatures and extras, and fixed fare and tariff
 * settings. The supports and can methods let a caller check for a feature before using it.
 */
package com.belroNex.Util.Meter;

import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.BookingExtra;

/**
 * Interface implemented by meter classes
 * 
 *
 */
public interface IMeterManager {
    
    public void start();
    
    public void initialize(MeterType type);

    public void enableMeter();

    public void disableMeter();

	public boolean changeState(belroNexMeterState state);

	public void printLastReceipt();
	
	void requestState(IMeterListener listener);

	public void recallLastFare();

	public boolean isRequestLastFare();

	public boolean canControlStatus();

	public void setSignatureDisabled(boolean signatureDisabled);

	public boolean isSignatureDisabled();

	public void extrasChanged(BookingExtra[] bookingExtras);

	public void requestSignature(int accountId, String accountRef,
			String paymentType, AccountField[] accountFields, boolean signatureRequired);

	public boolean supportsFixedFare();

	public boolean supportsHiredFixedFare();

	public void setFixedFare(double fixedFare);

	public void setTariff(String tariff);

	public boolean supportsSignature();

	public boolean supportsExtras();

}
