/*
 * Drives the meter over a byte stream: receiveCommand cuts incoming bytes into frames,
 * processCommand acknowledges and dispatches them by command byte, and requests go out through
 * addCommand as GalsarenCommand frames. Parsed state, running data, trip data and card payments
 * reach the IGalsarenCommandListener. The handlers share mState, mData, mWaitingForData and
 * mWaitingStates: if the meter goes vacant before trip data arrives, that change is held back and
 * later ones are queued. Both are released when a 0x4b frame arrives or its 0x44 request fails.
 */
package com.belroNex.Util.Meter.Galsaren;

import com.belroNex.API.PaymentType;
import com.belroNex.Util.Devices.Connection.ClientProtocol;
import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandFile;
import com.belroNex.Util.Devices.Connection.FileClientConnection;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.StringUtils;
import com.belroNex.Util.mMath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalsarenProtocol extends ClientProtocol {

	final static private byte COMMAND_START = 0x02;

	private final IGalsarenCommandListener mCommandListener;
	private belroNexMeterData mData;
	/**
	 * NOT_AVAILABLE in mWaitingForData means nothing is held back; any other value is the deferred
	 * state.
	 */
	private belroNexMeterState mState = belroNexMeterState.NOT_AVAILABLE, mWaitingForData = belroNexMeterState.NOT_AVAILABLE;
	private CreditCard mCard;
	private boolean mInitialized, mEnableRequired;
	private List<belroNexMeterState> mWaitingStates = new ArrayList<belroNexMeterState>();
	private final Object mSendLock = new Object();

	public GalsarenProtocol(IGalsarenCommandListener commandListener) {
		mCommandListener = commandListener;
	}
	
	@Override
	protected byte[] receiveCommand() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream(260);
		
		int count, size;
		while (true) {
			byte[] buffer = new byte[1];
			// Bytes before a start byte are dropped, so reading resynchronises on the next 0x02
			// after noise.
			do {
				count = read(buffer, 0, 1);
				if (count > -1 && buffer[0] == GalsarenProtocol.COMMAND_START) { 
					stream.write(buffer, 0, count);
					break;
				}
			} while (count > -1);
			if (count < 0)
				throw new IOException("End of stream");
        
			// Next come the command byte and the length byte, read unsigned as 0 to 255, then that
			// many data bytes, the checksum and the closing byte; e.g. 02 4A 03 a b c k 03 returns
			// all 8 bytes.
			count = read(buffer, 0, 1);
			if (count > -1) {
				stream.write(buffer, 0, count);

				count = read(buffer, 0, 1);
				if (count > -1) {
					stream.write(buffer, 0, count);
					size = buffer[0] & 0xff;
				} else {
					size = 0;
				}

				while (size > 0) {
					count = read(buffer, 0, 1);
					if (count > 0) {
						stream.write(buffer, 0, count);
					}
					if (count < 0)
						throw new IOException("End of stream");
					size -= count;
				}

				count = read(buffer, 0, 1);
				if (count > -1) {
					stream.write(buffer, 0, count);		
				}

				count = read(buffer, 0, 1);
				if (count > -1) {
					stream.write(buffer, 0, count);		
					return stream.toByteArray();
				}
			}
		}
	}

	@Override
	protected void sendCommand(byte[] buffer) throws IOException {
		// ackIt writes from the receive path outside the command queue; the lock keeps its frame
		// from interleaving with any other write made through this method.
		synchronized (mSendLock) {
			System.out.println("%%%%%%%%%%%%%%%%%%%");
			System.out.println("SEND:" + mMath.hex(buffer, 0));
			System.out.println("%%%%%%%%%%%%%%%%%%%");
			this.write(buffer, 0, buffer.length);
		}
	}

	private void releaseWaiting() {
		if (mWaitingForData != belroNexMeterState.NOT_AVAILABLE) {
			belroNexMeterState state = mWaitingForData;
			// Cleared before onStateChanged runs, or the call would be queued again; mState is set
			// first so the vacant check cannot hold the state a second time.
			mWaitingForData = belroNexMeterState.NOT_AVAILABLE;
			mState = state;
			onStateChanged(state);
			if (mWaitingStates.size() > 0) {
				// Copied and cleared before replay, because a replayed state can start a new hold
				// and add to this same list.
				List<belroNexMeterState> list = new ArrayList<belroNexMeterState>(mWaitingStates);
				mWaitingStates.clear();
				for (belroNexMeterState s : list)
					onStateChanged(s);
			}
		}
        
	}
	
	/**
	 * Turns a fixed-width digit field into an int; null, empty or unparsable text gives 0 instead
	 * of an exception.
	 */
	private int parseInt(String any) {
		if (any == null || any.length() == 0)
			return 0;
		try {
			return Integer.parseInt(StringUtils.stripStart(any, "0"));
		}
		catch(NumberFormatException nfe) {						
		}
		return 0;
	}
	/**
	 * Reads the 0x68 running frame: Meter from bytes 3-10, Extras 11-18 and Surcharge 19-22, each
	 * only if the whole frame, trailer included, is long enough; Extras is then net of Surcharge.
	 * A 21-byte frame sets Meter and Extras only, and one under 11 bytes gives null.
	 */
	private belroNexMeterData getCurrentData(byte[] buffer) {
		belroNexMeterData data = new belroNexMeterData();
		boolean has = false;
		
		if (buffer.length >= 11) {
			data.Meter = parseInt(new String(buffer, 3, 8));
			has = true;
		}
		
		if (buffer.length >= 19) {
			data.Extras = parseInt(new String(buffer, 11, 8));
			has = true;
		}
		
		if (buffer.length >= 23) {
			data.Surcharge = parseInt(new String(buffer, 19, 4));
			data.Extras -= data.Surcharge;
			has = true;
		}
		
		return has ? data : null;		
	}
	
	/**
	 * Same scheme for the 0x41 frame, whose byte 3 is its state code: Meter from bytes 5-9, Extras
	 * 10-13, Surcharge 14-17.
	 */
	private belroNexMeterData getStateData(byte[] buffer) {
		belroNexMeterData data = new belroNexMeterData();
		boolean has = false;
		
		if (buffer.length >= 10) {
			data.Meter = parseInt(new String(buffer, 5, 5));
			has = true;
		}
		
		if (buffer.length >= 14) {
			data.Extras = parseInt(new String(buffer, 10, 4));
			has = true;
		}
		
		if (buffer.length >= 18) {
			data.Surcharge = parseInt(new String(buffer, 14, 4));
			data.Extras -= data.Surcharge;
			has = true;
		}
		
		return has ? data : null;
	}
	
	private void onRunningData(belroNexMeterData data) {
		if (mCommandListener != null)
			mCommandListener.onRunningData(data);
	}

	/**
	 * Reads the 0x4b trip frame: Meter 3-10, Tolls 11-18, Extras 19-22, Mileage 31-38, Surcharge
	 * 39-42 and Waiting 43-48 times 1000; the result is null unless the frame has at least 19
	 * bytes.
	 */
	private belroNexMeterData getData(byte[] buffer) {
		belroNexMeterData data = new belroNexMeterData();
		boolean has = false;
		data.Meter = parseInt(new String(buffer, 3, 8));
		
		if (buffer.length >= 23) {
			data.Extras = parseInt(new String(buffer, 19, 4));
			has = true;
		}
		
		if (buffer.length >= 43) {
			data.Surcharge = parseInt(new String(buffer, 39, 4));
			has = true;
		}
		data.Extras -= data.Surcharge;
		
		if (buffer.length >= 19) {
			data.Tolls = parseInt(new String(buffer, 11, 8));
			has = true;
		}
				
		if (buffer.length >= 49) {
			data.Waiting = 1000*parseInt(new String(buffer, 43, 6));
			has = true;
		}
		
		if (buffer.length >= 39) {
			data.Mileage = parseInt(new String(buffer, 31, 8));
			has = true;
		}
		// A card from the last 0x43 frame makes this trip CARD only if its account number is
		// non-empty; clearing mCard stops it carrying over to the next trip.
		data.PaymentType = mCard != null && mCard.accountNumber() != null && mCard.accountNumber().length() > 0 ? PaymentType.CARD : PaymentType.CASH;
		mCard = null;
		return has ? data : null;
	}
	
	private void onPayment(belroNexMeterData data) {
		if (mCommandListener != null)
			mCommandListener.onPayment(data);
	}
	
	private void onData(belroNexMeterData data) {
		mData = data;
		if (mCommandListener != null)
			mCommandListener.onData(data);
	}

	/**
	 * A '0' as the second character means DISABLED whatever the first; otherwise '0', '1' and '2'
	 * give VACANT, HIRED and PAYMENT, so '1','1' is HIRED and '1','0' is DISABLED.
	 */
	private belroNexMeterState getStatus(char p0, char p1) {
		if (p1 == '0')
			return belroNexMeterState.DISABLED;
		belroNexMeterState state = belroNexMeterState.NOT_AVAILABLE;
		switch (p0) {
			case 0x30:
				state = belroNexMeterState.VACANT;
				break;
			case 0x31:
				state = belroNexMeterState.HIRED;
				break;
			case 0x32:
				state = belroNexMeterState.PAYMENT;
				break;
		}
		return state;
	}
	
	private belroNexMeterState getState(char code) {
		belroNexMeterState state = belroNexMeterState.NOT_AVAILABLE;			
		switch (code) {
			case 0x30:
				state = belroNexMeterState.VACANT;
				break;
			case 0x31:
				state = belroNexMeterState.HIRED;
				break;
			case 0x32:
				state = belroNexMeterState.PAYMENT;
				break;
			case 0x33:
			case 0x34:
				state = belroNexMeterState.PAYMENT;
				break;							
			case 0x35:
				state = belroNexMeterState.NOT_AVAILABLE;
				break;			
		}
		return state;
	}

	private void onStateChanged(belroNexMeterState state) {
		
		// While a state is held back, later states queue so listeners get them in order after it.
		if (mWaitingForData != belroNexMeterState.NOT_AVAILABLE) {
			System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
			System.out.println("QUEUE INTERNAL STATE " + state.name());
			System.out.println("QUEUE INTERNAL STATE " + mWaitingForData.name());
			System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
			mWaitingStates.add(state);
			return;
		}
		
		// Going VACANT from HIRED or PAYMENT with no data or Meter 0 holds VACANT back and sends
		// 0x44 first. A Meter of -1, set after a failed request, counts as data and starts no
		// hold.
		if ((mState == belroNexMeterState.HIRED || mState == belroNexMeterState.PAYMENT) && state == belroNexMeterState.VACANT && (mData == null || mData.Meter == 0)) {
			System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
			System.out.println("WAITING FOR DATA INTERNAL " + state.name());
			System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
			mWaitingForData = state;
			getTripInfo();
			return;
		}
		
		// Entering PAYMENT also requests trip data but is applied at once.
		if (state == belroNexMeterState.PAYMENT)
			getTripInfo();
		
		mState = state;
		if (mState == belroNexMeterState.VACANT)
			mData = null;
		
		if (mCommandListener != null)
			mCommandListener.onStateChanged(state);
		
	}

	private void ackIt() {
		GalsarenCommand command = new GalsarenCommand((byte)0x5a);
		try {
			sendCommand(command.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void processCommand(byte[] command) {
		
		System.out.println("COMMAND RECEIVED ##################");
		System.out.println(mMath.hex(command, 0));
		System.out.println("END COMMAND RECEIVED ##################");

		if (command == null || command.length < 3)
			return;

		final byte size = command[2];
		
		// Every frame is acknowledged before dispatch except 0x5a and 0x59, the confirmation
		// replies, and 0x70.
		if (command[1] != 0x5a && command[1] != 0x59 && command[1] != 0x70) {
			ackIt();
		}
		
    	switch(command[1]) {
    		case 0x43:
    			// Account number is taken from bytes 3-21, extra fields from 22-54, fare from
    			// 55-62 and distance from 63-72, each only if both the length byte and the array
    			// reach past it; a missing string becomes null and a missing number 0.
    			mCard = new CreditCard.Builder()
						.accountNumber(size > 3 + 19 && command.length >= 3 + 19 ? new String(command, 3, 19) : null)
						.extraFields(size > 22 + 33 && command.length >= 22 + 33 ? new String(command, 22, 33) : null)
						.totalFare(size > 55 + 8 && command.length >= 55 + 8 ? parseInt(new String(command, 55, 8)) : 0)
						.totalDistance(size >= 63 + 10 && command.length >= 63 + 10 ? parseInt(new String(command, 63, 10)) : 0)
						.build();

				// Payment is signalled with empty data, while the card waits in mCard for the next
				// trip frame.
				onPayment(new belroNexMeterData());

				break;
			case 0x4a:
				if (command.length > 5)
					onStateChanged(getStatus((char)command[3], (char)command[5]));
				// An enable asked for while the state was NOT_AVAILABLE is retried now; if the
				// state is still NOT_AVAILABLE the flag is simply set again.
				if (mEnableRequired) {
					mEnableRequired = false;
					enableMeter();
				}
				// Once per protocol instance, the first status frame queues 0x67 "0100"; a 0x67
				// frame from the meter then triggers a new status request.
				if (!mInitialized) {
					mInitialized = true;
					addCommand(new GalsarenCommand((byte)0x67, "0100"));
				}
				break;
			case 0x68: {
    			belroNexMeterData data  = getCurrentData(command);
    			if (data != null) {
    				onRunningData(data);
    			}
				break;
    		}
			case 0x4b:
				belroNexMeterData data = getData(command);
				if (data != null)
					onData(data);
				// Released even when parsing gave null, so a held state cannot stay stuck on a
				// short frame.
				releaseWaiting();
				break;
			case 0x67:
				getMeterStatus();
	    		break;
			case 0x41:
				belroNexMeterData meterData  = getStateData(command);
				if (meterData != null)
					onRunningData(meterData);
				
				if (command.length > 3)
					onStateChanged(getState((char)command[3]));
				break;
    	}
	}

	@Override
	public boolean requiresRead() {
		return true;
	}

	@Override
	public boolean requiresSend() {
		return true;
	}

	@Override
	public boolean requiresSendFile() {
		return false;
	}

	@Override
    public void sendFileCommand(FileClientConnection connection, byte[] file) throws IOException {

    }
	
	public void init() {
		getMeterStatus();
	}

	@Override
	protected Command keepAlive() {
		return null;
	}

	@Override
	protected void sendFileFailed(CommandFile commandFile) {
	}

	public void disableMeter() {
		addCommand(new GalsarenCommand((byte)0x47, "0"));
	}
	
	/**
	 * Only a DISABLED meter gets 0x47 "1"; NOT_AVAILABLE defers the enable to the next 0x4a frame,
	 * and any other state sends nothing.
	 */
	public void enableMeter() {
		if (mState == belroNexMeterState.DISABLED)
			addCommand(new GalsarenCommand((byte)0x47, "1"));
		else if (mState == belroNexMeterState.NOT_AVAILABLE)
			mEnableRequired = true;
	}
	
	public void goVacant() {
		
	}

	public void getTripInfo() {		
		addCommand(new GalsarenCommand((byte)0x44));
	}

	public void getMeterStatus() {
		addCommand(new GalsarenCommand((byte)0x49));
	}

	@Override
	public void commandFailed(Command command) {
		// A failed 0x49 status request reports an unknown meter; a failed 0x44 sets Meter to -1
		// and releases any held state so queued states are not stranded.
		if (command != null && GalsarenCommand.class.isInstance(command)) {
			GalsarenCommand c = (GalsarenCommand) command;
			if (c.isCommand(0x49)) {
				if (mCommandListener != null)
					mCommandListener.unknownMeter();				
			}
			else if (c.isCommand(0x44)) {
				System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
				System.out.println("GET DATA FAILED");
				System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
				if (mData == null)
					mData = new belroNexMeterData();
				mData.Meter = -1;
				if (mWaitingForData != belroNexMeterState.NOT_AVAILABLE)
					releaseWaiting();
			}
		}
	}
}
