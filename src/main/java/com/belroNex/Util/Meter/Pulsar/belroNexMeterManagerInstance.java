/*
 * Bridges a Bluetooth meter service to the shared meter manager. initialize creates the service,
 * which reports through a handler on the post looper, and a device scanner. connect then uses the
 * stored address to connect, pair or start a scan. Service messages come back through the handler
 * and become connection-status, meter-state, running-fare, payment and error callbacks on the base
 * class. Scanner callbacks for bond changes and device selection feed into connectDevice, and
 * initialize must run before connect or disconnect because both use mBluetoothDevices.
 */
package com.belroNex.Util.Meter.Pulsar;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.PaymentType;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.Meter.MeterType;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterError;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.bluetooth.BluetoothDevices;
import com.belroNex.Util.bluetooth.IBluetoothDevicesRunnable;

import java.util.UUID;

public class belroNexMeterManagerInstance extends belroNexMeterManager implements IBluetoothDevicesRunnable
{

	private static final String TAG = belroNexMeterManagerInstance.class.getSimpleName();
	
	BluetoothMeterService mBluetoothMeterService;
	private BluetoothDevices mBluetoothDevices;
	private UUID mId;
	
	/**
	 * Runs on getPostLooper(), so every base-class callback below fires on that looper's thread.
	 * Apart from arg1 and arg2, each case reads the current values back from
	 * mBluetoothMeterService rather than from the message.
	 */
	private final Handler mBMSHandler = new Handler(getPostLooper())
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{

				// connection state change
				case BluetoothMeterService.MESSAGE_STATE_CHANGE:
					// Only NONE and CONNECTING are forwarded. A connected status is reported
					// later, from the device-name message, after the name has been checked.
					if (msg.arg1 == ConnectionState.NONE || msg.arg1 == ConnectionState.CONNECTING)
					{
						onStatus(toStatus(msg.arg1));
					}
					break;

				// connected device name
				case BluetoothMeterService.MESSAGE_DEVICE_NAME:
					Bundle bundle = msg.getData();
					belroNexMeterConnectionStatus meterStatus;
					// A device whose name lacks the PULSAR prefix is reported as disconnected even
					// though the socket has opened.
					if (!bundle.getString("device_name").startsWith("PULSAR"))
					{
						meterStatus = belroNexMeterConnectionStatus.DISCONNECTED;
					} else
					{
						meterStatus = belroNexMeterConnectionStatus.CONNECTED;
					}
					onStatus(meterStatus);
					if (meterStatus == belroNexMeterConnectionStatus.CONNECTED)
					{
						// Once connected, the meter is configured and then asked for its state, so
						// the base class learns the current state straight away.
						mBluetoothMeterService.config();
						requestState(null);
					}
					break;

				// meter broadcast
				case BluetoothMeterService.MESSAGE_METER_BROADCAST:
					// STATE_CHANGE reads the active state, RUNNING_FARE reports live fare data and
					// CREDIT_CARD_DATA reports a payment. Any other broadcast type is ignored.
					if (msg.arg1 == BroadcastType.STATE_CHANGE.getValue())
					{
						onStateChanged(toMeterState(mBluetoothMeterService.activeState()));
					} else if (msg.arg1 == BroadcastType.RUNNING_FARE.getValue())
					{
						onRunningData(toMeterData(mBluetoothMeterService.tripInfo(), mBluetoothMeterService.creditCard()));
					} else if (msg.arg1 == BroadcastType.CREDIT_CARD_DATA.getValue())
					{
						onPayment(toMeterData(mBluetoothMeterService.tripInfo(), mBluetoothMeterService.creditCard()));
					}
					break;

				// meter data
				case BluetoothMeterService.MESSAGE_METER_DATA:
					// While a data request is pending, the first trip-info reply is delivered once
					// as final data and the meter is marked VACANT. Clearing the flag sends later
					// trip info down the running-data path.
					if (msg.arg1 == DataType.TRIP_INFO.getValue() && mRequestData)
					{
						mRequestData = false;
						onData(toMeterData(mBluetoothMeterService.tripInfo(), mBluetoothMeterService.creditCard()));
						onStateChanged(belroNexMeterState.VACANT);
					} else
					{
						onRunningData(toMeterData(mBluetoothMeterService.tripInfo(), mBluetoothMeterService.creditCard()));
						if (msg.arg1 == DataType.METER_STATUS.getValue())
						{
							// arg2 is used as an index into MeterState.values(), so the mapping
							// follows the enum's declaration order.
							onStateChanged(toMeterState(MeterState.values()[msg.arg2]));
						}
					}
					break;

				// error
				case BluetoothMeterService.MESSAGE_METER_ERROR:
					// The error code is matched as a boxed Integer in msg.obj, and connect
					// failures or lost links become a DISCONNECTED status rather than an error.
					// Any other error is mapped from arg1.
					if (Integer.valueOf(ERROR.CONNECT_FAILED).equals(msg.obj) || Integer.valueOf(ERROR.LOST_CONNECTION).equals(msg.obj))
					{
						onStatus(belroNexMeterConnectionStatus.DISCONNECTED);
					} else
					{
						onError(toError(msg.arg1));
					}
					break;
			}
		}
	};

	/**
	 * When true, the next TRIP_INFO message is treated as final fare data, and the flag is then
	 * reset.
	 */
	private boolean mRequestData = false;

	@Override
	protected void disconnect(Runnable runnable)
	{
		// The scanner is stopped before the service link, and the runnable runs synchronously
		// after both.
		mBluetoothDevices.onDestroy();
		if (mBluetoothMeterService != null)
		{
			mBluetoothMeterService.disconnect();
		}
		if (runnable != null)
		{
			runnable.run();
		}
	}

	@Override
	protected void connect()
	{
		// The saved address is keyed by getName(). A null or empty address means no meter has been
		// chosen, which leads to a scan.
		String address = belroNexDriverPreference.getInstance(getContext()).getMeterAddress(getName());
		BluetoothDevice device = (address != null && address.length() != 0) ? mBluetoothDevices.getDevice(address) : null;
		if (device != null)
		{
			// A bonded device is connected directly and an unbonded one is paired. If pairing
			// cannot start, a scan is started instead; if it does start, connection resumes in
			// deviceBoundStateChanged once bonding completes.
			if (device.getBondState() == BluetoothDevice.BOND_BONDED)
			{
				connectDevice(device);
			} else if (!mBluetoothDevices.pairDevice(device))
			{
				mBluetoothDevices.start(getName(), ClientConfig.getInstance().getMeterFilter());
			}
		} else
		{
			// With no known device, the status is reported as disconnected and a scan begins. The
			// user's choice arrives through deviceSelected.
			setStatus(belroNexMeterConnectionStatus.DISCONNECTED);
			mBluetoothDevices.start(getName(), ClientConfig.getInstance().getMeterFilter());
		}
	}
	
	@Override
	public void initialize(MeterType type)
	{
		ensureMeterService();
		mBluetoothDevices = new BluetoothDevices();
		mBluetoothDevices.initialize(getContext());
		mBluetoothDevices.addActionListener(this);
	}

	private void ensureMeterService()
	{
		// Each call replaces the service with a new instance bound to mBMSHandler. The previous
		// instance is not disconnected here.
		mBluetoothMeterService = new BluetoothMeterService(mBMSHandler);
	}
	
	@Override
	public void deviceBoundStateChanged(BluetoothDevice device, int oldState, int newState)
	{
		try
		{
			// While the service is idle or connecting, any device that reaches BOND_BONDED is
			// connected. A saved meter that loses its bond while not connected leads to
			// connectDevice(null). Exceptions are printed and swallowed.
			if (((mBluetoothMeterService.getState() == ConnectionState.CONNECTING) || (mBluetoothMeterService.getState() == ConnectionState.NONE))
					&& newState == BluetoothDevice.BOND_BONDED)
			{
				connectDevice(device);
			} else if (device.getAddress().equalsIgnoreCase(belroNexDriverPreference.getInstance(getContext()).getMeterAddress(getName()))
					&& mBluetoothMeterService.getState() != ConnectionState.CONNECTED && newState == BluetoothDevice.BOND_NONE)
			{
				connectDevice(null);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private void connectDevice(BluetoothDevice device)
	{
		try
		{
			// Uses mId when it is set and the service's default UUID otherwise. A thrown exception
			// is reported as DISCONNECTED.
			mBluetoothMeterService.connect(device, true, mId == null ? BluetoothMeterService.SERVICE_UUID : mId);
		} catch (Exception e)
		{
			e.printStackTrace();
			onStatus(belroNexMeterConnectionStatus.DISCONNECTED);
		}

	}

	@Override
	public void deviceFound(BluetoothDevice device)
	{
		
	}

	@Override
	public void deviceSearching(boolean searching)
	{

	}

	/**
	 * A non-null selection is saved as this meter's address and connected. A null selection clears
	 * the saved address and reports DISCONNECTED.
	 */
	@Override
	public void deviceSelected(BluetoothDevice device)
	{
		if (device != null)
		{
			belroNexDriverPreference.getInstance(getContext()).setMeterAddress(device.getAddress(), getName());
			connectDevice(device);
		} else
		{
			belroNexDriverPreference.getInstance(getContext()).setMeterAddress(null, getName());
			setStatus(belroNexMeterConnectionStatus.DISCONNECTED);
		}
	}

	@Override
	public void enableMeter()
	{
		if(mBluetoothMeterService != null)
		{
			mBluetoothMeterService.enableMeter();
		}
	}

	@Override
	public void disableMeter()
	{
		if(mBluetoothMeterService != null)
		{
			mBluetoothMeterService.disableMeter();
		}
	}


	@Override
	public void onRequestState()
	{
		if(mBluetoothMeterService != null)
		{
			// Asks the meter for its status. The reply comes back as MESSAGE_METER_DATA with
			// METER_STATUS and is handled in mBMSHandler.
			mBluetoothMeterService.getMeterStatus();
		}
	}

	/**
	 * VACANT is reported as PAYMENT when the current state is PAUSED. For example, TIME_OFF gives
	 * PAUSED, and a following VACANT gives PAYMENT, whereas VACANT after HIRED stays VACANT.
	 * Unlisted states give NOT_AVAILABLE.
	 */
	private belroNexMeterState toMeterState(MeterState state)
	{
		if (state == MeterState.HIRED)
		{
			return belroNexMeterState.HIRED;
		} else if (state == MeterState.VACANT)
		{
			if (getState() == belroNexMeterState.PAUSED)
			{
				return belroNexMeterState.PAYMENT;
			}
			return belroNexMeterState.VACANT;
		}  else if (state == MeterState.TIME_OFF)
		{
			return belroNexMeterState.PAUSED;
		} else if (state == MeterState.DISABLED)
		{
			return belroNexMeterState.DISABLED;
		}
		return belroNexMeterState.NOT_AVAILABLE;
	}

	/**
	 * Every state other than CONNECTED and CONNECTING, including NONE, maps to DISCONNECTED.
	 */
	private belroNexMeterConnectionStatus toStatus(int state)
	{
		if (state == ConnectionState.CONNECTED)
		{
			return belroNexMeterConnectionStatus.CONNECTED;
		} else if (state == ConnectionState.CONNECTING)
		{
			return belroNexMeterConnectionStatus.CONNECTING;
		}
		return belroNexMeterConnectionStatus.DISCONNECTED;
	}
	
	private belroNexMeterData toMeterData(TripInfo tripInfo, CreditCard creditCard)
	{
		belroNexMeterData result = new belroNexMeterData();
		result.Meter = tripInfo.fare();
		result.Extras = tripInfo.extras();
		result.Mileage = tripInfo.distance();
		// CARD only when the account number is non-null and non-empty. A null card or an account
		// number of "" gives CASH.
		result.PaymentType = creditCard != null && creditCard.accountNumber() != null && creditCard.accountNumber().length() > 0 ? PaymentType.CARD : PaymentType.CASH;
		return result;
	}

	/**
	 * Any code other than the two command errors, including unknown ones, maps to RECOVABLE.
	 */
	protected belroNexMeterError toError(int error)
	{
		if(error == ERROR.COMMAND_FAILED)
		{
			return belroNexMeterError.COMMAND_FAILED;
		} else if(error == ERROR.COMMAND_TIMED_OUT)
		{
			return belroNexMeterError.COMMAND_TIMED_OUT;
		}
		return belroNexMeterError.RECOVABLE;
	}


	@Override
	public String getName()
	{
		// Also used as the preference key under which this meter's address is stored.
		return "Pulsar";
	}

	/**
	 * This meter reports no fixed-fare, signature or extras support, and the matching setters and
	 * requests below do nothing.
	 */
	@Override
	public boolean supportsFixedFare()
	{
		return false;
	}

	@Override
	public boolean supportsSignature()
	{
		return false;
	}

	@Override
	public boolean supportsExtras()
	{
		return false;
	}

	@Override
	public void setTariff(String tariff)
	{

	}

	@Override
	public void requestSignatureInternal(int accountId, String accountRef, String paymentType, AccountField[] accountFields, boolean signatureRequired)
	{

	}

	@Override
	public void setFixedFareInternal(double fare)
	{

	}

	@Override
	public void onStateChanged(boolean hired)
	{

	}

	@Override
	public void recallLastFare()
	{

	}

	@Override
	public boolean isRequestLastFare()
	{
		return false;
	}

	@Override
	public void printLastReceipt()
	{

	}

	@Override
	public void deviceUIDAvailable(BluetoothDevice device, UUID uid)
	{

	}

	@Override
	public void extrasChanged(BookingExtra[] btExtras)
	{

	}

}
