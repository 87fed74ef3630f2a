/*
 * Links the PIM manager to a Bluetooth device. Manager calls become queued protocol commands, and
 * inbound device commands become app actions such as payments, emails, signatures and panic.
 * initialize must run first, because each outbound call checks mConnection and returns silently
 * while it is null. Once connected, the device is asked whether it supports signatures, and the
 * reply then triggers login and a resend of any active ride. The GPS flag and timestamp throttle
 * location forwarding. The pending get callbacks are shared between the outbound get and the
 * inbound reply under mGetRunnableLock.
 */
package com.belroNex.Util.PIM.belroNex;

import android.location.Location;

import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionType;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.PanicType;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterError;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PIM.PIMConnectionStatus;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.PIM.belroNexPaymentData;
import com.belroNex.Util.WeakObjectRunnable;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Bridges the PIM manager to a serial device driven by belroNexProtocol. It receives device commands
 * through IiCabbiPIMCommandListener and meter events once setMeter has registered it. Outbound
 * calls are silently dropped until initialize has created mConnection.
 */
public class belroNexPIM extends PIMManager implements IiCabbiPIMCommandListener,IConnectionServiceListener,IMeterListener
{
	/**
	 * Passed as the "UUID" entry of the Bluetooth connection settings built in initialize.
	 */
	private static final String SERVICE_UDID = "00001101-0000-1000-8000-00805f9b34fb";
	
	private ConnectionService<belroNexProtocol> 			mConnection;
	private boolean										mSupportsSignature;
	/**
	 * Holds one pending callback per key. A second get for the same key before the reply replaces
	 * the first, and the reply removes the entry after running it.
	 */
	private HashMap<String,ObjectRunnable<String>>      mGetRunnable = new HashMap<String,ObjectRunnable<String>>();
	private Object                                 		mGetRunnableLock = new Object();
	/**
	 * Starts false and is flipped only by a "gps" request from the device, so locations are not
	 * forwarded until the device asks.
	 */
	private boolean										mSendGPS;
	/**
	 * Starts at 0, so the first location after GPS is enabled passes the 5000 ms check at once.
	 */
	private long 										mLastGPS =  0;
	belroNexMeterManager mMeterManager;
	
	
	@Override
	public boolean supportsVIP()
	{
		return true;
	}

	@Override
	public boolean supportsSettings()
	{
		return true;
	}
		
	@Override
	protected void changeState(belroNexMeterState state)
	{
		// Passes the active perma ID along; the protocol adds it as job_id only when it is
		// non-empty.
		if(mConnection != null)
			mConnection.getProtocol().changeState(state,getContext().getActivePermaId());
	}
	
	@Override
	public void onChangeMeter(FareCalculator.belroNexMeterData data)
	{
		// Null meter data is dropped here, which covers sendMeterData when the context meter has
		// nothing to report.
		if(mConnection != null && data != null)
			mConnection.getProtocol().onChangeMeter(data);		
	}

	@Override
	protected void connect(JSONObject state) 
	{
		if(mConnection != null)
			mConnection.start();
	}

	@Override
	protected void disconnect() 
	{
		if(mConnection != null)
			mConnection.stop();
	}

	@Override
	public void setMeter(belroNexMeterManager meterManager)
	{
		mMeterManager = meterManager;
		if(meterManager != null)
			meterManager.addListener(this);
	}
	
	@Override
	public void settings() 
	{
		if(mConnection != null)
			mConnection.getProtocol().settings();
	}

	@Override
	public void printLastReceipt(Booking booking) 
	{
		if(mConnection != null)
			mConnection.getProtocol().printLastReceipt(booking);
	}
	
	@Override
	public void set(String key, String value) 
	{
		if(mConnection != null)
			mConnection.getProtocol().set(key, value);		
	}
	@Override
	public void get(String key, ObjectRunnable<String> callback) 
	{
		synchronized(mGetRunnableLock)
		{
			// The callback is registered before the request is queued, so a fast reply always
			// finds it. With no connection the callback stays stored until some later reply for
			// the same key.
			mGetRunnable.put(key, callback);
			if(mConnection != null)
				mConnection.getProtocol().get(key);
		}
	}
	@Override
	public void clear() 
	{
		if(mConnection != null)
			mConnection.getProtocol().clear();
	}
	
	@Override
	public void initialize(ConnectionType type) 
	{
	    // The anonymous HashMap's initializer fills name, UUID and the address saved by
	    // onConnected, so a later connection targets the last device used. Calling initialize
	    // again replaces mConnection.
	    mConnection = ConnectionService.get(this.getContext(), ConnectionService.CONNECTION_BLUETOOTH_SERVER,new HashMap<String,String>()
	                                       							{
	                                	  										{
	                                	  											put("name",belroNexPIM.this.getName());
	                                	  											put("UUID", SERVICE_UDID);	
	                                	  											put("address", belroNexDriverPreference.getInstance(belroNexPIM.this.getContext()).getPimAddress(belroNexPIM.this.getName()));
	                                	  										}
	                                							},new belroNexProtocol(this));
	    mConnection.addConnectionListener(this);
	}

	@Override
	public void login(JSONObject state)
	{
		if(mConnection != null)
			mConnection.getProtocol().login(state);			
	}

	@Override
	public void logout()
	{
		if(mConnection != null)
			mConnection.getProtocol().logout();
	}

	@Override
	public void gps(Location gps)
	{
		// Sends at most once per 5000 ms. With a send at t=10000, a fix at t=14000 is dropped and
		// one at t=15001 goes out and becomes the new mLastGPS.
		if(mSendGPS && mConnection != null && System.currentTimeMillis() - mLastGPS > 5000)
		{
			mLastGPS = System.currentTimeMillis();
			mConnection.getProtocol().location(gps);
		}
	}

	@Override
	public void extrasChanged(BookingExtra[] extras)
	{
		sendMeterData();
	}

	@Override
	public boolean supportsSignature()
	{
		return mSupportsSignature;
	}
	
	@Override
	public void requestSignature(int accountId, String accountRef, String paymentType, AccountField[] accountFields, boolean signatureRequired)
	{
		if(mSupportsSignature && mConnection != null)
			mConnection.getProtocol().requestSignature(accountRef,paymentType,accountFields,signatureRequired);
	
	}
	
	@Override
	public void payment(belroNexPaymentData data)
	{
		if(data != null)
		{
			onPayment(data);
		}
	}
	
	@Override
	public void request(String type)
	{
		// Types match regardless of case, and unknown types do nothing. "status" answers with
		// logout when the context is offline, otherwise with login using the pushed PIM data.
		if("status".equalsIgnoreCase(type))
		{
			if(getContext().isOffline())
				logout();
			else
				login(PushedConfig.getInstance().getPIMData());
		}
		else if("meter".equalsIgnoreCase(type))
			sendMeterState();
		else if("data".equalsIgnoreCase(type))
			sendMeterData();
		else if("gps".equalsIgnoreCase(type))
			toggleGPS();
	}
	
	private void sendMeterState()
	{
		if(mMeterManager == null)
		{
			// Without a meter manager the context state is reported, with NOT_AVAILABLE sent as
			// VACANT. With a manager, NOT_AVAILABLE sends nothing.
			belroNexMeterState state = getContext().getState();
			if(state != belroNexMeterState.NOT_AVAILABLE)
				changeState(state);
			else
				changeState(belroNexMeterState.VACANT);
		}
		else
		{
			if(mMeterManager.getState() != belroNexMeterState.NOT_AVAILABLE)
				changeState(mMeterManager.getState());
		}
	}
	
	private void toggleGPS()
	{
		mSendGPS = !mSendGPS;
	}
	
	private void sendMeterData()
	{
		if(mMeterManager == null)
		{
			onChangeMeter(getContext().getMeter().getMeterData());
		}
		else
		{
			// getMeterData reads the active request directly, so both the meter data and an active
			// request must be present before converting.
			if(mMeterManager.getData() != null && getContext().getActiveRequest() != null)
				onChangeMeter(getMeterData(mMeterManager.getData()));
		}
	}


	@Override
	public void panic()
	{
		mContext.customerPanic();
	}
	
	@Override
	public void email(int paymentId, String email)
	{
		// A null or empty email is ignored. The trailing 0 and null arguments go to paymentEmail
		// unchanged.
		if(getContext() != null && getContext().API() != null && email != null && email.length() > 0)
			getContext().API().paymentEmail(paymentId, email, 0, null);
	}
	
	@Override
	public void recallLastFare()
	{
	
	}

	@Override
	public void get(String key, String value)
	{
		synchronized(mGetRunnableLock)
		{
			// A reply for a key with no pending callback is ignored. A stored null callback is
			// still removed.
			if(mGetRunnable.containsKey(key))
			{
				ObjectRunnable<String> runable = mGetRunnable.get(key);
				if(runable != null)
					runable.run(value);
				mGetRunnable.remove(key);
			}
		}
	}
	
	@Override
	public void signature(int paymentId, byte[] signature)
	{
		if(getContext() != null && getContext().API() != null && signature != null && signature.length > 0) {
			getContext().API().signature(paymentId, 0, signature, 0, null);
		}
	}
	
	@Override
	public void onConnecting() 
	{
		setStatus(PIMConnectionStatus.CONNECTING);
	}

	@Override
	public void onConnected() 
	{
		get("signature", new WeakObjectRunnable<belroNexPIM,String>(this)
						{
							@Override
							public void run(String value)
							{
								// Only "true" or "1", in any case, enables signature support; any
								// other reply, including null, disables it. Login and the
								// active-ride resend wait for this reply.
								if("true".equalsIgnoreCase(value) || "1".equalsIgnoreCase(value))
									mSupportsSignature = true;
								else
									mSupportsSignature = false;
								
								login(PushedConfig.getInstance().getPIMData());
								if(mContext.getActiveRequest() != null) //in case of disconnection, resend active ride
								{
									sendMeterState();
									sendMeterData();
								}
							}
						});
		// Stores the connection ID under this PIM's name; initialize reads it back as the
		// "address" entry.
		if(mConnection != null)
			belroNexDriverPreference.getInstance(getContext()).setPimAddress(mConnection.getID(),getName());
		// CONNECTED is set right away, before the signature reply arrives, so mSupportsSignature
		// keeps its previous value until then.
		setStatus(PIMConnectionStatus.CONNECTED);
	}

	@Override
	public void onDisconnected()
	{
		setStatus(PIMConnectionStatus.DISCONNECTED);
	}


	@Override
	public void onAvailable() {}

	@Override
	public void onUnavailable() {}

	@Override
	public void meterRunningData(belroNexMeterData data)
	{
		// Meter readings outside an active ride are dropped, because getMeterData needs the active
		// request.
		if(getContext().getActiveRequest() != null)
			onChangeMeter(getMeterData(data));
	}
	
	private FareCalculator.belroNexMeterData getMeterData(belroNexMeterData data)
	{
		FareCalculator.belroNexMeterData meterData = new FareCalculator.belroNexMeterData();
		
		Booking ride = getContext().getActiveRequest();
		
		// Uses the ID of the attached payment when there is one, otherwise the ride's stored
		// payment ID.
		meterData.setPaymentID(ride.getPayment() == null ? ride.getPaymentId() : ride.getPayment().getID());
		meterData.setID(ride.getID());
		meterData.setRequestID(ride.getRequestId());
		meterData.setPermId(ride.getPermId());
		
		if(ride.getUser() != null && ride.getUser().getEmail() != null && ride.getUser().getEmail().length() != 0)
			meterData.setEmail(ride.getUser().getEmail());
	
		// Meter amounts arrive in hundredths: a Meter value of 1250 becomes a price of 12.5.
		meterData.setPrice((float)data.Meter / 100f);
		meterData.setExtras((float)data.Extras / 100f);
		meterData.setTolls((float)data.Tolls / 100f);
		meterData.setPassengers(data.Passengers);
		meterData.setWaiting(data.Waiting);
		meterData.setWaitingPrice((float)data.WaitingPrice / 100f);
		// Mileage is scaled by the configured meter unit and truncated to an int.
		meterData.setMeters((int)(data.Mileage * ClientConfig.getInstance().getMeterUnit()));
		meterData.setTolls((float)data.Tolls / 100f);
		return meterData;
	}
	
	@Override
	public void error(belroNexMeterError error){}
	
	@Override
	public void statusChanged(belroNexMeterConnectionStatus status){}
	
	@Override
	public void stateChanged(belroNexMeterState state)
	{
		// State changes are forwarded only while a ride is active.
		if(getContext().getActiveRequest() != null)
			onChangeState(state);
	}

	@Override
	public void panic(PanicType type){}
	
	@Override
	public void meterPayment(belroNexMeterData payment){}

	@Override
	protected void destroy()
	{
		// Unregisters before super.destroy so the meter manager stops calling into this object.
		if(mMeterManager != null)
			mMeterManager.removeListener(this);
		super.destroy();
	}

	@Override
	protected String getName()
	{
		return "belroNex";
	}
}
