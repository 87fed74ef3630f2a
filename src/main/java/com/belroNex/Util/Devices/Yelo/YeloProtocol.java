/*
 * Drives the Yelo link one byte at a time. Each byte read becomes a command that is mapped three
 * ways, to a meter state, an online status and a light event, and each result goes to its listener
 * if one is set. Outgoing traffic is only the light commands, queued as one-character YeloCommands
 * and written raw. There is no keep-alive and no file sending.
 */
package com.belroNex.Util.Devices.Yelo;

import com.belroNex.Util.Devices.Connection.ClientProtocol;
import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandFile;
import com.belroNex.Util.Devices.Connection.FileClientConnection;
import com.belroNex.Util.Meter.Yelo.IYeloMeterStatusListener;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.mMath;
import com.belroNex.Util.rooflight.IRooflightListener;
import com.belroNex.Util.rooflight.IRooflightProtocol;
import com.belroNex.Util.statusprovider.IStatusProviderListener;
import com.belroNex.Util.statusprovider.IStatusProviderProtocol;
import com.belroNex.Util.statusprovider.Status;

import java.io.IOException;

public class YeloProtocol extends ClientProtocol implements IRooflightProtocol,
		IStatusProviderProtocol {

	/**
	 * Each listener is optional; with none set, the matching event is dropped.
	 */
	private IYeloMeterStatusListener mMeterStatusListener;
	private IStatusProviderListener mStatusListener;
	private IRooflightListener mLightListener;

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
	protected Command keepAlive() {
		return null;
	}

	@Override
	protected byte[] receiveCommand() throws IOException {
		byte[] array = new byte[1];
		// Reads exactly one byte; any other count, such as -1 or 0, yields null instead of a
		// command.
		int read = read(array, 0, 1);
		if(read == 1){
			return array;	
		}
		return null;
	}

	@Override
	protected void processCommand(byte[] command) {
		
		System.out.println("COMMAND RECEIVED ##################");
		
		System.out.println(mMath.hex(command, 0));

		System.out.println("END COMMAND RECEIVED ##################");

		// All three handlers see the same byte; a byte outside the known values gives
		// NOT_AVAILABLE and Status.None, and the light handler ignores it.
		onStateChanged(getMeterStatus(command));
		
		onStusChanged(getStatus(command));
		
		onLightChanged(command);
	
    }

	private void onLightChanged(byte[] command) {
		if(mLightListener != null){
			// Only 0x37 turns the light on; 0x30, 0x32 and 0x33 turn it off, so 0x33 reports
			// VACANT and Online with the light off.
			switch (command[0]) {
			case 0x37:
				mLightListener.lightOn();
				break;
			case 0x32:
			case 0x33:
			case 0x30:
				mLightListener.lightOff();
				break;
			}
		}
		
	}

	private void onStusChanged(Status status) {
		if(mStatusListener != null){
			mStatusListener.onStatusChanged(status);
		}			
	}

	private Status getStatus(byte[] command) {
		switch (command[0]) {
		case 0x33:
		case 0x37:
			return Status.Online;
		case 0x32:
		case 0x30:
			return Status.Offline;
		}
		return Status.None;
	}

	/**
	 * For example 0x37 gives VACANT, 0x30 gives HIRED, and 0x41 falls through to NOT_AVAILABLE.
	 */
	private belroNexMeterState getMeterStatus(byte[] command) {
		switch (command[0]) {
		case 0x33:
		case 0x37:
			return belroNexMeterState.VACANT;
		case 0x30:
		case 0x32:
			return belroNexMeterState.HIRED;
		}
		return belroNexMeterState.NOT_AVAILABLE;
	}

	private void onStateChanged(belroNexMeterState state) {
		if(mMeterStatusListener != null){
			mMeterStatusListener.onStateChanged(state);
		}
		
	}

	@Override
	protected void sendFileFailed(CommandFile commandFile) {
		
	}

	@Override
	protected void sendCommand(byte[] data) throws IOException {
		write(data, 0, data.length);
	}

	@Override
	public void sendFileCommand(FileClientConnection connection, byte[] data)
			throws IOException {

	}

	@Override
	public void setStatusListener(IStatusProviderListener statusListener) {
		mStatusListener = statusListener;
	}

	public void setMeterStatusListener(IYeloMeterStatusListener listener) {
		mMeterStatusListener = listener;
	}

	@Override
	public void setLightListener(IRooflightListener lightListener) {
		mLightListener = lightListener;
	}

	@Override
	public void lightOn() {
		// Queued through addCommand rather than written directly; YeloCommand turns the text "1"
		// into its bytes.
		addCommand(new YeloCommand("1"));
	}

	@Override
	public void lightOff() {
		addCommand(new YeloCommand("0"));
	}

}
