/*
 * Carries PIM traffic as JSON objects in both directions. Frames read by receiveCommand reach
 * processCommand, which parses the payload and calls the matching listener method; payment frames
 * are first turned into a belroNexPaymentData. Each public outbound method builds one object with
 * a "cmd" field and queues it through addCommand, and sendCommand later writes the bytes out. A
 * JSONException while building or parsing is printed, and that command is dropped.
 */
package com.belroNex.Util.PIM.belroNex;

import android.location.Location;

import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.PaymentType;
import android.util.Base64;
import com.belroNex.Util.Devices.Connection.ClientProtocol;
import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandFile;
import com.belroNex.Util.Devices.Connection.FileClientConnection;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.PIM.belroNexPaymentData;
import com.belroNex.Util.mMath;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exchanges JSON commands with the device. Inbound commands are dispatched to the listener, and
 * outbound ones are queued as belroNexCommand.
 */
public class belroNexProtocol extends ClientProtocol
{
	/**
	 * Set once in the constructor. Every dispatch still checks it for null, so a null listener
	 * simply discards inbound commands.
	 */
	private final IiCabbiPIMCommandListener mCommandListener; 
	
	public belroNexProtocol(IiCabbiPIMCommandListener listener)
	{
		mCommandListener = listener; 
	}
	
	@Override
	public boolean requiresRead()
	{
		// Reading and sending are enabled and file transfer is not, which is why sendFileCommand
		// and sendFileFailed have empty bodies.
		return true;
	}

	@Override
	public boolean requiresSend()
	{
		return true;
	}

	@Override
	public boolean requiresSendFile()
	{
		return false;
	}

	@Override
	public int getRetryTimes()
	{
		return 3;
	}

	@Override
	protected Command keepAlive()
	{
		try
		{
			// Built from a fixed literal. The catch returns null only if that literal failed to
			// parse.
			return new belroNexCommand(new JSONObject("{\"cmd\" : \"ping\"}"));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected byte[] receiveCommand() throws IOException
	{
		// Logs the frame in hex and as text without its final byte, then returns it unchanged for
		// processCommand.
		byte[] data = belroNexCommand.receiveCommand(this);
		System.out.println("%%%%%%%%%%%%%%%%%%%");
		System.out.println("RECEIVED:" + mMath.hex(data,0));
		System.out.println(new String(data,0,data.length - 1));
		System.out.println("%%%%%%%%%%%%%%%%%%%");
		return data;
	}

	@Override
	protected void sendCommand(byte[] command) throws IOException
	{
		if(command != null)
		{
			System.out.println("%%%%%%%%%%%%%%%%%%%");
			// Logs the outgoing frame the same way as receiveCommand before writing it. A null
			// command is skipped without writing.
			System.out.println("SEND:" + mMath.hex(command,0));
			System.out.println(new String(command,0,command.length - 1));
			System.out.println("%%%%%%%%%%%%%%%%%%%");

			write(command, 0, command.length);
		}
	}

	@Override
	public void sendFileCommand(FileClientConnection connection, byte[] command) throws IOException {}

	@Override
	protected void sendFileFailed(CommandFile command) {}

	@Override
	protected void processCommand(byte[] data)
	{
		try
		{
			// frames of type 6 or 7 carry no JSON payload
			if(data[1] != 6 && data[1] != 7)
			{
				// The JSON text starts at index 1 and leaves out the last two bytes: for a 12-byte
				// frame this parses bytes 1 through 9.
				JSONObject command = new JSONObject(new String(data,1,data.length - 3));
				// Frames without "cmd", or with a name not listed below, are ignored. Names match
				// regardless of case.
				if(command.has("cmd"))
				{
					String name = command.getString("cmd");
					if(name.equalsIgnoreCase("payment"))
					{
						if(mCommandListener != null)
							mCommandListener.payment(getPaymentData(command));
					}
					else if(name.equalsIgnoreCase("request"))
					{
						if(mCommandListener != null && command.has("type"))
							mCommandListener.request(command.getString("type"));
					}
					else if(name.equalsIgnoreCase("help"))
					{
						// "help" is the device command that reaches the panic handler.
						if(mCommandListener != null)
							mCommandListener.panic();
					}
					else if(name.equalsIgnoreCase("email"))
					{
						if(mCommandListener != null && command.has("email") && command.has("payment_id"))
							mCommandListener.email(command.getInt("payment_id"),command.getString("email"));
					}
					else if(name.equalsIgnoreCase("signature"))
					{
						// The signature arrives as a Base64 string and is decoded with flag 0, the
						// default options, before being handed on as bytes.
						if(mCommandListener != null && command.has("signature") && command.has("payment_id"))
							mCommandListener.signature(command.getInt("payment_id"),Base64.decode(command.getString("signature"),0));
					}
					else if(name.equalsIgnoreCase("get"))
					{
						// A missing "value" is passed as null, and belroNexPIM then runs the
						// callback stored for the key with null.
						if(mCommandListener != null && command.has("key"))
							mCommandListener.get(command.getString("key"),command.has("value") ? command.getString("value") : null);
					}
				}
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Missing fields default to 0, an empty order ID, CASH, or null for card fields and email. Any
	 * JSON error returns null for the whole payment, and belroNexPIM.payment ignores null.
	 */
	private belroNexPaymentData getPaymentData(JSONObject payment)
	{
			belroNexPaymentData data = new belroNexPaymentData();
		try
		{
			data.PaymentID = payment.has("payment_id") ? payment.getInt("payment_id") : 0;
			// order_id, type, card, email and the card strings treat an explicit JSON null as
			// absent. The numeric fields check only has(), so a null there throws and the whole
			// payment becomes null.
			data.OrderID = payment.has("order_id") && payment.isNull("order_id") == false ?  payment.getString("order_id") : "" ;
			data.PaymentDate = payment.has("date")  ?  payment.getLong("date") : 0 ;
			data.PaymentType = payment.has("type") && payment.isNull("type") == false ?  PaymentType.valueOfValue(payment.getString("type")) : PaymentType.CASH ;
			data.Surcharge = payment.has("surcharge")  ?  payment.getDouble("surcharge") : 0 ;
			data.Total = payment.has("total")  ?  payment.getDouble("total") : 0 ;
			data.Tip = payment.has("tip")  ?  payment.getDouble("tip") : 0 ;
			
			if(payment.has("card") && payment.isNull("card") == false)
			{
				JSONObject card = payment.getJSONObject("card");
				data.CardNumber = card.has("number") && card.isNull("number") == false ?   card.getString("number") : null ;
				if(card.has("expiry"))
				{
					// The expiry is split on "/". The first part becomes the month and the second
					// the year; a value with no slash fills only the month, and any parts after
					// the second are ignored.
					String[] parts = card.getString("expiry").split("/");
					if(parts.length > 0)
						data.CardExpiryMonth = parts[0];
					if(parts.length > 1)
						data.CardExpiryYear = parts[1];
				}
				data.CardAuthCode = card.has("auth_code") && card.isNull("auth_code") == false ? card.getString("auth_code") : null ;
			}
			
			data.Email = payment.has("email") && payment.isNull("email") == false ? payment.getString("email") : null ;
			
			data.DriverRating = payment.has("driver_rating")  ?  payment.getInt("driver_rating") : 0 ;
			
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			data = null;
		}
		return data;
	}

	private void addCommand(JSONObject command) 
	{
		// Commands queued through this overload pass the current time as the timeout, while the
		// others in this class pass 0. belroNexCommand receives the value unchanged.
		addCommand(command,System.currentTimeMillis());
	}
	
	private void addCommand(JSONObject command,long timeout) 
	{
		addCommand(new belroNexCommand(command,timeout));
	}
	
	public void settings() 
	{
		try
		{
			JSONObject command = new JSONObject();
			command.put("cmd", "settings");
			addCommand(command,0);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void printLastReceipt(Booking ride)
	{
		if(ride == null)
			return;

		try 
		{
			JSONObject command = new JSONObject();
			command.put("cmd", "receipt");
			command.put("price", ride.getPayment().getPrice());
			command.put("extras", ride.getPayment().getExtras());
			command.put("extras_details", ride.getExtrasJSON());
			command.put("tolls", ride.getPayment().getTolls());
			command.put("passengers", ride.getPayment().getPassengers());
			command.put("waiting", ride.getPayment().getWaiting());
			command.put("waiting_price", ride.getPayment().getWaitingPrice());
			// Converts the ride's distance in meters to the configured unit. 5000 meters become
			// 5.0 when the unit is KM, and about 3.107 miles otherwise.
			double distanceUnit = ClientConfig.getInstance().getDistanceUnits().compareToIgnoreCase("KM") == 0 ? 0.001 : 0.000621371192;
			command.put("mileage", ride.getDistance() * distanceUnit);
			command.put("charged_mileage", ride.getPayment().getDistance());
			command.put("meters", ride.getDistance());
			command.put("email", ride.getUser() != null ? ride.getUser().getEmail() : "");
			command.put("payment_type", ride.getPaymentType() != null ? PaymentType.valueOfValue(ride.getPaymentType()) : PaymentType.CASH);
			// payment_data carries the auth code for card rides and the account personal ID for
			// invoice rides. Other payment types send no payment_data.
			if(ride.getCurrentPaymentType().equalsIgnoreCase(PaymentType.CARD.getValue()))
			{
				if(ride.getPayment() != null && ride.getPayment().getAuthCode() != null)
					command.put("payment_data", ride.getPayment().getAuthCode());
			}
			else if(ride.getCurrentPaymentType().equalsIgnoreCase(PaymentType.INVOICE.getValue()))
			{
				if(ride.getAccount() != null && ride.getAccount().getPersonalID() != null)
					command.put("payment_data", ride.getAccount().getPersonalID());	
			}
			
			command.put("job_id", ride.getPermId());
			command.put("payment_id", ride.getPayment().getID());
			command.put("tariff", ride.getPayment().getTariff() == null ? "" : ride.getPayment().getTariff().getName());
			// Contact and close dates are multiplied by 1000, so a value of 60 becomes 60000.
			command.put("start", ride.getContactDate() * 1000L);
			command.put("end", ride.getCloseDate() * 1000L);		
			addCommand(command,0);
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}

	public void set(String key, String value) 
	{
		try
		{
			JSONObject command = new JSONObject();
			command.put("cmd", "set");
			command.put("key", key);
			command.put("value", value);
			addCommand(command,0);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void get(String key) 
	{
		try
		{
			JSONObject command = new JSONObject();
			command.put("cmd", "get");
			command.put("key", key);
			addCommand(command,0);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void clear() 
	{
		try
		{
			JSONObject command = new JSONObject();
			command.put("cmd", "clear");
			addCommand(command,0);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void changeState(belroNexMeterState state,String permaID)
	{
		try 
		{
			JSONObject command = new JSONObject();
			command.put("cmd", "meter");
			command.put("status", state.name());
			// job_id is omitted for a null or empty ID, so the device gets a bare state change.
			if(permaID != null && permaID.length() > 0)
				command.put("job_id", permaID);
			addCommand(command,0);
		}
		catch(JSONException e) 
		{
			e.printStackTrace();
		}		
	}

	public void onChangeMeter(FareCalculator.belroNexMeterData meter)
	{
		try 
		{
			JSONObject command = new JSONObject();
			command.put("cmd", "data");
			command.put("price", meter.getPrice());
			command.put("extras", meter.getExtras());
			command.put("extras_details", meter.getBookingExtrasJSON());
			command.put("tolls", meter.getTolls());
			command.put("passengers", meter.getPassengers());
			command.put("waiting", meter.getWaiting());
			command.put("waiting_price", meter.getWaitingPrice());
			command.put("mileage", meter.getMileage());
			command.put("charged_mileage", meter.getChargedMileage());
			command.put("meters", meter.getMeters());
			command.put("email", meter.getEmail());
			// payment_type is the type's string value, or PaymentType.CASH when the meter data has
			// no type.
			command.put("payment_type", meter.getPaymentType() != null ? meter.getPaymentType().getValue() : PaymentType.CASH);
			command.put("job_id", meter.getPermId());
			command.put("payment_id", meter.getPaymentID());
			command.put("tariff", meter.getTariff() == null ? "" : meter.getTariff());
			command.put("start", meter.getStart());
			command.put("end", meter.getEnd());
			
			addCommand(command,0);
		} 
		catch(JSONException e) 
		{
			e.printStackTrace();
		}		
	}

	public void login(JSONObject state) 
	{
		try 
		{
			JSONObject command = new JSONObject();
			command.put("cmd", "status");
			// status 1 marks a login and logout sends 0. Every key of state is then copied in, and
			// put replaces existing values, so a state that carries "cmd" or "status" overrides
			// them.
			command.put("status", 1);
			
			if(state != null)
			{
				Iterator<String> keys = state.keys();
				if(keys != null)
				{
					while(keys.hasNext())
					{
						String key = keys.next();
						command.put(key,state.get(key));
					}
				}
			}
			addCommand(command,0);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void logout() 
	{
		try 
		{
			JSONObject command = new JSONObject();
			command.put("cmd", "status");
			command.put("status", 0);
			addCommand(command,0);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}		
	}

	public void location(Location gps)
	{
		try
		{
			JSONObject command = new JSONObject();
			command.put("cmd", "gps");
			// Copies the fix's fields unchanged and queues them through the one-argument
			// addCommand, like requestSignature.
			command.put("lat", gps.getLatitude());
			command.put("lng", gps.getLongitude());
			command.put("accuracy", gps.getAccuracy());
			command.put("speed", gps.getSpeed());
			command.put("time", gps.getTime());
			command.put("bearing", gps.getBearing());
			command.put("altitude", gps.getAltitude());
			addCommand(command);		
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}		
	}

	public void requestSignature(String accountRef,String type, AccountField[] fields, boolean signatureRequired)
	{
		try
		{
			JSONObject command = new JSONObject();
			command.put("cmd", "account");
			command.put("ref", accountRef);
			command.put("type", type);
			// Tells the device whether a signature must be collected. "fields" is added only when
			// an array is given.
			command.put("signature", signatureRequired);
			if(fields != null)
				command.put("fields", getFields(fields));
			addCommand(command);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public JSONArray getFields(AccountField[] fields)
	{
		JSONArray list = new JSONArray();
		for(AccountField field : fields)
		{
			// Serialises each field with toJSON, in array order. The array must not be null, which
			// requestSignature checks before calling.
			list.put(field.toJSON());
		}
		return list;
	}
}
