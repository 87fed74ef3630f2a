/*
 * Drives a meter through a generic connection service that carries a protocol object. initialize
 * chooses a client or server Bluetooth connection by meter type and registers this class as both
 * connection and command listener. On connection it saves the device ID and starts a one-second
 * heartbeat loop that sends driver, booking, location and extras data and pushes any pending fixed
 * fare once. Disconnection stops the loop and resets protocol data. Fare callbacks pass through to
 * the base class, minus extras while a last-fare recall is active.
 */
package com.belroNex.Util.Meter.Verifone;

import android.location.Location;
import android.os.Handler;

import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.GPS;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.Devices.Connection.BluetoothConnectionService;
import com.belroNex.Util.Devices.Connection.BluetoothServerConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;
import com.belroNex.Util.Devices.Verifone.VerifoneProtocol;
import com.belroNex.Util.Meter.MeterType;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.domain.booking.model.BookingStatus;
import com.belroNex.domain.driver.model.DriverStatus;

import java.util.UUID;

public class belroNexMeterManagerInstance extends belroNexMeterManager implements IConnectionServiceListener, IVerifoneCommandListener
{

	/**
	 * Heartbeat interval in milliseconds.
	 */
	private static final long TIME_TIMER = 1000L;

	private static final String TAG = belroNexMeterManagerInstance.class.getSimpleName();
	
	/**
	 * Service UUID used for both the client and the server connection.
	 */
	final static UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private ConnectionService<VerifoneProtocol> mConnection;
	private Handler mTimer;
	/**
	 * Set once a fixed fare has been pushed. It keeps requestLastFare false in later heartbeats
	 * until clearData.
	 */
	private boolean mFixedFareSent;
	/**
	 * Pending fixed fare, where zero means none. It is sent and zeroed by the next heartbeat.
	 */
	private double mFixedFare;
	
	/**
	 * Calls sendHeartbeat on the parent held by WeakRunnable. sendHeartbeat reposts this runnable,
	 * so each run schedules the next.
	 */
	private Runnable mTimerRunnable = new WeakRunnable<belroNexMeterManagerInstance>(this) {
		
		@Override
		public void run()
		{
			mParent.get().sendHeartbeat();
		}
	};
	
	@Override
	public String getName()
	{
		return "Verifone";
	}
	@Override
	public void initialize(MeterType meterType)
	{
		// The client variant also takes the meter filter and a trailing 0, which the server
		// variant does not.
		if (meterType == MeterType.Bluetooth) {
			mConnection = new BluetoothConnectionService<VerifoneProtocol>(getContext(), belroNexDriverPreference.getInstance(getContext()).getMeterAddress(this.getName()), "FireFly", SERVICE_UUID, new VerifoneProtocol(getContext().getWorkeHandler()), ClientConfig.getInstance().getMeterFilter(), 0);
		} 
		else if (meterType == MeterType.BluetoothServer) {
			mConnection = new BluetoothServerConnectionService<VerifoneProtocol>(getContext(), belroNexDriverPreference.getInstance(getContext()).getMeterAddress(this.getName()), "FireFly", SERVICE_UUID, new VerifoneProtocol(getContext().getWorkeHandler()));
		}
		
		// Ties the protocol's meter events and the connection's link events to this instance. This
		// must happen before connect is called.
		mConnection.getProtocol().setMeterCommandListener(this);
		mConnection.addConnectionListener(this);
	}

	@Override
	protected void connect()
	{
		if(mConnection != null)
		{
			mConnection.start();
		}
	}
	@Override
	protected void disconnect(Runnable runnable)
	{
		if(mConnection != null)
		{
			// The connection is stopped first, and then the runnable runs synchronously.
			mConnection.stop();
		}
		if(runnable != null)
		{
			runnable.run();
		}
	}
	@Override
	public void disableMeter()
	{
	}
	@Override
	public void enableMeter()
	{
	}
	@Override
	public void onRequestState()
	{		
	}
	@Override
	public void setTariff(String tariff)
	{		
	}
	@Override
	public boolean supportsFixedFare()
	{
		return true;
	}
	/**
	 * Only stores the fare. It reaches the meter with the next heartbeat.
	 */
	@Override
	public void setFixedFareInternal(double fare)
	{		
		mFixedFare = fare;
	}

	@Override
	public boolean supportsSignature()
	{
		return true;
	}
	@Override
	public void requestSignatureInternal(int accountId, String accountRef, String paymentType, AccountField[] accountFields, boolean signatureRequired)
	{
		if(mConnection != null)
		{
			mConnection.getProtocol().requestSignature(accountRef, accountFields, signatureRequired);
		}
	}
	@Override
	public void recallLastFare()
	{
		if(mConnection != null)
		{
			// The recall is keyed by the active booking's perma ID.
			mConnection.getProtocol().recallLastFare(getContext().getActivePermaId());
		}		
	}
	@Override
	public boolean isRequestLastFare()
	{
		if(mConnection != null)
		{
			return mConnection.getProtocol().isRequestLastFare();
		}
		return false;
	}

	@Override
	public void onConnected()
	{
		onStatus(belroNexMeterConnectionStatus.CONNECTED);

		if(mConnection != null)
		{
			// Saves the connected device's ID as the meter address, so the next initialize reuses
			// it.
			belroNexDriverPreference.getInstance(getContext()).setMeterAddress(mConnection.getID(), getName());
		}
		// A fresh handler is created on each connect. The first heartbeat follows after one
		// second, and the protocol's heartbeat timeout is started; its expiry comes back as
		// heartbeatTimeout.
		mTimer = new Handler(getPostLooper());
		mTimer.postDelayed(mTimerRunnable, TIME_TIMER);
		if(mConnection != null && mConnection.getProtocol() != null)
		{
			mConnection.getProtocol().startHeartbeatTimeout();
		}
	}
	
	
	@Override
	public void onConnecting()
	{
	}
	@Override
	public void onDisconnected()
	{
		onStatus(belroNexMeterConnectionStatus.DISCONNECTED);
		// Reports NOT_AVAILABLE alongside DISCONNECTED. Clearing mTimer stops a heartbeat already
		// running from reposting, because sendHeartbeat checks it.
		onStateChanged(belroNexMeterState.NOT_AVAILABLE);		
		if(mConnection != null && mConnection.getProtocol() != null)
		{
			mConnection.getProtocol().resetData();
		}
		if(mTimer != null)
		{
			mTimer.removeCallbacks(mTimerRunnable);
		}
		mTimer = null;
	}
	public void sendHeartbeat()
	{
		try
		{
		if(mConnection != null)
		{
			belroNexActivity context = getContext();
			if(context != null)
			{
				GPS gps = context.GPS();
				Location location = gps != null ? gps.getLastLocation() : null;
				PushedConfig config = context.PushedConfig();
				// Sends the driver ref when a config exists and the meter-enabled value is 1, or
				// when isOfflineWithReason is false. A null config gives "0".
				String taxiID = config != null && (config.getMeterEnabled() == 1 || !context.isOfflineWithReason(config.getMeterEnabled() == 3)) ? config.getDriverRef() : "0";
				String bookingPermaID = context.getActivePermaId();
				double extras = context.getDetailedExtras();
				double surcharges = context.getSurcharges();
				DriverStatus driverStatus = context.getDriverStatus();
				Booking booking = context.getActiveRequest();
				BookingStatus bookingStatus = BookingStatus.UNAVAILABLE;
				// Requests the last fare only for a fixed-payment booking that is not past pickup
				// and has no fixed fare pending or already sent.
				boolean requestLastFare = booking != null && booking.getPayment() != null && booking.getPayment().getFixed() && !isAfterPOB(booking) && mFixedFare == 0 && !mFixedFareSent;
				int POBN = 0;
				if(booking != null)
				{
					POBN = booking.getPickupOrder();
					try
					{
						// An unknown status name throws here and leaves bookingStatus as
						// UNAVAILABLE.
						bookingStatus = BookingStatus.valueOf(booking.getStatus());
					}catch(Exception e)
					{
						e.printStackTrace();
					}				
				}
				mConnection.getProtocol().heartbeat(bookingPermaID, driverStatus, bookingStatus, POBN, taxiID, location, extras, surcharges, requestLastFare);				
				// A pending fixed fare follows the heartbeat. Marking it sent stops later
				// heartbeats from requesting the last fare.
				if(mFixedFare != 0)
				{
					if(mConnection != null)
					{
						mConnection.getProtocol().setFixedFare(mFixedFare);
					}				
					
					mFixedFareSent = true;
					mFixedFare = 0;
				}
			}
		}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		// Rescheduling sits outside the try, so an exception does not end the loop. Only a null
		// mTimer, set on disconnect, ends it.
		if(mTimer != null)
		{
			mTimer.postDelayed(mTimerRunnable, TIME_TIMER);
		}
	}
	private boolean isAfterPOB(Booking booking)
	{
		// Past pickup means DROPPINGOFF, matched case-insensitively, together with a request place
		// of 1.
		return booking != null && BookingStatus.DROPPINGOFF.name().equalsIgnoreCase(booking.getStatus()) && booking.getRequestPlace() == 1;
	}
	@Override
	public void onRunningData(belroNexMeterData data)
	{
		// During a last-fare recall the detailed extras are removed in hundredths. For example,
		// extras of 2.5 subtract 250 from Meter. onData and onPayment apply the same adjustment.
		if(mConnection != null && mConnection.getProtocol().isRequestLastFare())
		{
			data.Meter -= Math.round(getContext().getDetailedExtras() * 100);
		}
		super.onRunningData(data);
	}
	@Override
	public void onData(belroNexMeterData data)
	{
		if(mConnection != null && mConnection.getProtocol().isRequestLastFare())
		{
			data.Meter -= Math.round(getContext().getDetailedExtras() * 100);
		}
		super.onData(data);
	}
	@Override
	public void onPayment(belroNexMeterData data)
	{
		if(mConnection != null && mConnection.getProtocol().isRequestLastFare())
		{
			data.Meter -= Math.round(getContext().getDetailedExtras() * 100);
		}
		super.onPayment(data);
	}
	@Override
	public void heartbeatTimeout()
	{
		if(mConnection != null)
		{
			// A heartbeat timeout is handled as a dropped link through the connection's own
			// disconnect path.
			mConnection.onDisconnected();
		}		
	}
	@Override
	public void clearData()
	{
		// Resets the fixed-fare state before the base class and the protocol clear their own data.
		mFixedFare = 0;
		mFixedFareSent = false;
		super.clearData();
		if(mConnection != null)
		{
			mConnection.getProtocol().clearData();
		}
	}
	@Override
	public boolean supportsExtras()
	{
		return true;
	}
	@Override
	public void printLastReceipt()
	{
		if(mConnection != null)
		{
			mConnection.getProtocol().printLastReceipt();
		}
	}
	@Override
	public void extrasChanged(BookingExtra[] btExtras)
	{
		if(mConnection != null)
		{
			// Extras are passed to the protocol as given.
			mConnection.getProtocol().extrasChanged(btExtras);
		}
	}
}
