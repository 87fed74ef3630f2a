/*
 * Reads the connection one byte at a time and turns each byte into up to three notifications: a
 * meter state, a provider status and, for two values, a light on or off event. Each listener is
 * set on its own and is skipped while null. In the other direction, lightOn and lightOff queue
 * text relay commands through addCommand. Reads are reported as required, sending and file sending
 * as not required, and no keep-alive command is supplied.
 */
package com.belroNex.Util.Devices.Generic;

import com.belroNex.Util.Devices.Connection.ClientProtocol;
import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandFile;
import com.belroNex.Util.Devices.Connection.FileClientConnection;
import com.belroNex.Util.Meter.Generic.IGenericMeterStatusListener;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.mMath;
import com.belroNex.Util.rooflight.IRooflightListener;
import com.belroNex.Util.rooflight.IRooflightProtocol;
import com.belroNex.Util.statusprovider.IStatusProviderListener;
import com.belroNex.Util.statusprovider.IStatusProviderProtocol;
import com.belroNex.Util.statusprovider.Status;

import java.io.IOException;

public class GenericProtocol extends ClientProtocol implements IRooflightProtocol, IStatusProviderProtocol {

	private IRooflightListener mLightListener;
	
	private IGenericMeterStatusListener mMeterStatusListener;
	
	private IStatusProviderListener mStatusListener;
	
	@Override
	protected byte[] receiveCommand() throws IOException {
		// Each received command is exactly one byte; a short read, such as end of stream, yields
		// null instead of a partial array.
		byte[] buffer = new byte[1];
		int count = read(buffer, 0, buffer.length);
		return (count == 1) ? buffer : null;
	}

	@Override
	protected void sendCommand(byte[] buffer) throws IOException {
		
	}
	
	@Override
	protected void processCommand(byte[] data) {
		System.out.println("COMMAND RECEIVED ##################");
    	System.out.println(mMath.hex(data, 0));
    	System.out.println("END COMMAND RECEIVED ##################");
    	// Every byte reaches the meter and status listeners, including unrecognised ones, which
    	// map to NOT_AVAILABLE and None; the light listener is only called for 0x30 and 0x31.
    	onStateChanged(getMeterStatus(data));
    	onStusChanged(getStatus(data));
    	onLightChanged(data);
	}

	@Override
	public void sendFileCommand(FileClientConnection fileConnection, byte[] buffer) throws IOException {
		
	}

	private void onLightChanged(byte[] data) {
		if (mLightListener != null) {
			// 0x30 turns the light off and 0x31 turns it on, in line with HIRED/Offline and
			// VACANT/Online in the other two mappings; any other byte leaves the light alone.
			switch (data[0]) {
			case 0x30:
				mLightListener.lightOff();
				break;
			case 0x31:
				mLightListener.lightOn();
				break;
			default:
				break;
			}
		}
	}
	
	
	private void onStusChanged(Status status) {
		if (mStatusListener != null) {
			mStatusListener.onStatusChanged(status);
		}
	}
	
	
	private Status getStatus(byte[] data) {
		switch (data[0]) {
		case 0x30:
			return Status.Offline;
		case 0x31:
			return Status.Online;
		default:
			return Status.None;
		}
	}
	
	
	private belroNexMeterState getMeterStatus(byte[] data) {
		switch (data[0]) {
		case 0x30:
			return belroNexMeterState.HIRED;
		case 0x31:
			return belroNexMeterState.VACANT;
		default:
			return belroNexMeterState.NOT_AVAILABLE;
		}
	}
	
	
	private void onStateChanged(belroNexMeterState state) {
		if (mMeterStatusListener != null)
			mMeterStatusListener.onStateChanged(state);
	}
	
	
	@Override
	public boolean requiresRead() {
		return true;
	}

	@Override
	public boolean requiresSend() {
		return false;
	}

	@Override
	public boolean requiresSendFile() {
		return false;
	}

	@Override
	protected Command keepAlive() {
		return null;
	}

	@Override
	public void setStatusListener(IStatusProviderListener listener) {
		mStatusListener = listener;
	}

	@Override
	protected void sendFileFailed(CommandFile cf) {
		
	}

	public void setMeterStatusListener(IGenericMeterStatusListener msl) {
		mMeterStatusListener = msl;
	}

	@Override
	public void setLightListener(IRooflightListener listener) {
		mLightListener = listener;
	}

	@Override
	public void lightOn() {
		// Each call queues a new command; the leading carriage return and trailing newline are
		// part of the sent text.
		addCommand(new GenericCommand("\rrelay on 1\n"));
	}

	@Override
	public void lightOff() {
		addCommand(new GenericCommand("\rrelay off 1\n"));
	}

}
