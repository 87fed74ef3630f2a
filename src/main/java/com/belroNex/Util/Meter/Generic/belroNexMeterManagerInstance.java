/*
 * Connects the "Generic" meter type through a GenericBluetoothConnectionService and turns the
 * service's connect and disconnect callbacks into CONNECTED and DISCONNECTED status reports.
 * initialize must run first, because it builds the service from the meter address saved under
 * getName(); until then connect and disconnect do nothing. After each connection the service ID is
 * saved back under the same name, so the next initialize targets the last connected meter. The
 * fare, signature, extras and tariff calls are empty, and the capability queries return false.
 */
package com.belroNex.Util.Meter.Generic;

import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;
import com.belroNex.Util.Devices.Generic.GenericBluetoothConnectionService;
import com.belroNex.Util.Meter.MeterType;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterManager;

public class belroNexMeterManagerInstance extends belroNexMeterManager implements IConnectionServiceListener, IGenericMeterStatusListener {
	private static final String TAG = "belroNexMeterManagerInstance";
	
	private GenericBluetoothConnectionService mConnection;

	/**
	 * Registers this object for both connection callbacks and meter-state callbacks, so
	 * onConnected, onDisconnected and state changes all arrive here.
	 */
	@Override
	public void initialize(MeterType type) {
		mConnection = GenericBluetoothConnectionService.getInstance(getContext(), belroNexDriverPreference.getInstance(getContext()).getMeterAddress(getName()), getName(), ClientConfig.getInstance().getMeterFilter());
		mConnection.setConnectionListener(this);
		mConnection.setMeterStatusListener(this);
	}

	@Override
	protected void connect() {
		if (null != mConnection)
			mConnection.start();
	}

	/**
	 * The task runs after stop() even when initialize never ran, so a caller's follow-up step
	 * always happens.
	 */
	@Override
	protected void disconnect(Runnable task) {
		if (null != mConnection)
			mConnection.stop();
		if (null != task)
			task.run();
	}

	@Override
	public void onConnecting() {
	}

	@Override
	public void onConnected() {
		onStatus(belroNexMeterConnectionStatus.CONNECTED);
		if (null != mConnection)
			belroNexDriverPreference.getInstance(getContext()).setMeterAddress(mConnection.getID(), getName());
	}

	@Override
	public void onDisconnected() {
		onStatus(belroNexMeterConnectionStatus.DISCONNECTED);
	}

	@Override
	public void enableMeter() {
	}

	@Override
	public void disableMeter() {
	}

	@Override
	public void onRequestState() {
	}

	@Override
	public void extrasChanged(BookingExtra[] extras) {
	}

	@Override
	public void printLastReceipt(){
	}

	@Override
	public void requestSignatureInternal(int accountId, String accountRef, String paymentType, AccountField[] accountFields, boolean signatureRequired) {
	}

	@Override
	public boolean isRequestLastFare() {
		return false;
	}

	@Override
	public void recallLastFare() {
	}

	@Override
	public void setFixedFareInternal(double fare) {
	}

	@Override
	public boolean supportsFixedFare(){
		return false;
	}

	@Override
	public boolean supportsSignature() {
		return false;
	}

	@Override
	public boolean supportsExtras() {
		return false;
	}

	@Override
	public boolean isProvidingData() {
		return false;
	}

	@Override
	public String getName() {
		return "Generic";
	}

	@Override
	public void setTariff(String tariff) {
	}
}
