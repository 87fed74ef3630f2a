/*
 * Connects a Galsaren meter over Bluetooth or USB, owns the GalsarenProtocol on that connection
 * and forwards enable, disable and status requests to it. Connection events and the protocol's
 * unknownMeter callback come back here. initialize must run before connect, because each call that
 * needs mConnection does nothing while it is null.
 */
package com.belroNex.Util.Meter.Galsaren;

import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.Devices.Connection.BluetoothConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;
import com.belroNex.Util.Devices.Connection.USBConnectionService;
import com.belroNex.Util.Meter.MeterType;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;

import java.util.UUID;

public class belroNexMeterManagerInstance extends belroNexMeterManager implements IConnectionServiceListener, IGalsarenCommandListener {

	@SuppressWarnings("unused")
	private final static String TAG = belroNexMeterManagerInstance.class.getSimpleName();
	
	final static UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");	
	private ConnectionService<GalsarenProtocol> mConnection;

	@Override
	public void initialize(MeterType type) {
		// Any type other than Bluetooth falls back to USB; each call builds a new
		// GalsarenProtocol, so its once-only status setup runs again on the new connection.
		if (type == MeterType.Bluetooth) {
			mConnection = new BluetoothConnectionService<GalsarenProtocol>(getContext(),
					belroNexDriverPreference.getInstance(getContext()).getMeterAddress(getName()),
					getName(), SERVICE_UUID, new GalsarenProtocol(this),
					ClientConfig.getInstance().getMeterFilter(), 0);
		}
		else {
			mConnection = new USBConnectionService(getContext(),
					belroNexDriverPreference.getInstance(getContext()).getMeterAddress(getName()),
					getName(), 9600, 8, 1, 0, false, false, new GalsarenProtocol(this));
		}

		mConnection.addConnectionListener(this);
	}
	
	@Override
	protected void connect() {
		if (mConnection != null)
			mConnection.start();
	}
	
	@Override
	protected void disconnect(final Runnable onDisconnected) {
		// onDisconnected runs right after stop, even when no connection was ever created.
		if (mConnection != null)
			mConnection.stop();
		if (onDisconnected != null)
			onDisconnected.run();
	}
	
	@Override
	public void disableMeter() {
		if (mConnection != null)
			mConnection.getProtocol().disableMeter();			
	}
	
	@Override
	public void enableMeter() {
		if (mConnection != null)
			mConnection.getProtocol().enableMeter();
	}

	@Override
	public void onRequestState() {
		if (mConnection != null)
			mConnection.getProtocol().getMeterStatus();
	}

	@Override
	public boolean isRequestLastFare() {
		return false;
	}

	// recall last fare
	@Override
	public void recallLastFare() {
		
	}
	
	@Override
	public boolean supportsExtras() {
		return true;
	}

	@Override
	public boolean supportsSignature() {
		return false;
	}

	@Override
	public void requestSignatureInternal(int accountId, String accountRef, String paymentType, AccountField[] accountFields, boolean signatureRequired) {
		
	}
	
	@Override
	public void extrasChanged(BookingExtra[] extras) {
		
	}
	
	@Override
	public boolean supportsFixedFare() {
		return false;
	}

	@Override
	public void setFixedFareInternal(double fare) {
		
	}

	@Override
	public void setTariff(String tariff) {
		
	}
	
	@Override
	public void printLastReceipt() {

	}

	@Override
	public void onConnecting() { }
	
	@Override
	public void onConnected() {
		onStatus(belroNexMeterConnectionStatus.CONNECTED);
		if (mConnection != null) {
			// Stores the connection's ID as this meter's address, then init sends a 0x49 status
			// request.
			belroNexDriverPreference.getInstance(getContext()).setMeterAddress(mConnection.getID(), getName());
			mConnection.getProtocol().init();
		}
	}
	
	@Override
	public void onDisconnected() {
		onStatus(belroNexMeterConnectionStatus.DISCONNECTED);
	}

	@Override
	public String getName() {
		return "Galsaren";
	}	
	
	@Override
	public void unknownMeter() {
		// Reached when the 0x49 status request fails: the stored address is cleared before the
		// connection is stopped and restarted.
		belroNexDriverPreference.getInstance(getContext()).setMeterAddress(null, getName());
		if (mConnection != null) {
			mConnection.stop();
			mConnection.start();
		}
	}

	@Override
	public boolean changeState(belroNexMeterState state) {
		// Only VACANT is accepted and reported as handled; every other state returns false.
		if (state == belroNexMeterState.VACANT && mConnection != null) {
			mConnection.getProtocol().goVacant();
			return true;
		}
		return false;
	}
}
