/*
 * Sits between a transport and typed commands: reads and writes pass through to the
 * IClientConnection, and addCommand queues commands on it. sendCommand sends a command's bytes,
 * then waits for incoming data to confirm them, retrying up to getRetryTimes times. Received
 * buffers enter through processCommandInternal, which checks them against the command in flight
 * under mCurrentCommandLock. A match releases the semaphore that waitConfirmation blocks on, and
 * mCommandConfirmation carries the result between the two threads.
 */
package com.belroNex.Util.Devices.Connection;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A Protocol receives low-level messages from the terminal, and sends back
 * low-level commands to the terminal.
 */
public abstract class ClientProtocol {

	private static final String TAG = ClientProtocol.class.getSimpleName();

	protected IClientConnection mConnection;

	protected Command mCurrentCommand;
	protected final Object mCurrentCommandLock = new Object();

	/**
	 * Starts with no permits, so waitConfirmation blocks until processWaitCommand releases one.
	 */
	protected Semaphore mSendWaitConfirmation = new Semaphore(0);
	private CommandConfirmation mCommandConfirmation;

	public void setConnection(IClientConnection connectionHelper) {
		mConnection = connectionHelper;
	}

	/**
	 * Checks received data against the command awaiting confirmation, then
	 * hands it to processCommand().
	 * 
	 * @param buf
	 */
	protected void processCommandInternal(byte[] buf) {
		synchronized (mCurrentCommandLock) {
			// Matching happens only while sendCommand has a command in flight.
			if (mCurrentCommand != null) {
				processWaitCommand(mCurrentCommand, buf);
			}
		}
		// Every buffer reaches the subclass, whether or not it confirmed a command.
		processCommand(buf);
	}

	protected abstract void processCommand(byte[] buf);

	/**
	 * Reads from the connection, or returns -1 if there is none.
	 */
	public int read(byte[] buf, int off, int len) throws IOException {
		// passthrough call
		if (mConnection != null)
			return mConnection.read(buf, off, len);
		// -1 signals that no connection is set.
		return -1;
	}

	/**
	 * Writes to the connection, or returns -1 if there is none.
	 */
	public int write(byte[] buf, int off, int len) throws IOException {
		// passthrough call
		if (mConnection != null)
			return mConnection.write(buf, off, len);
		return -1;
	}

	public void addCommand(Command command) {
		// Without a connection the command is dropped.
		if (mConnection != null)
			mConnection.queueCommand(command);
	}

	/**
	 * Used when the device perform keep alive
	 */
	protected abstract Command keepAlive();
	
	protected abstract void sendCommand(byte[] bytes) throws IOException;
	
	protected abstract byte[] receiveCommand() throws IOException;
	
	public abstract void sendFileCommand(FileClientConnection fileStreamHelper, byte[] bytes) throws IOException;
	

	/**
	 * NO leaves the sender waiting. POSITIVE or NEGATIVE stores the result before releasing the
	 * permit, so the waiting thread reads it after acquiring; only POSITIVE calls commandAck.
	 */
	private void processWaitCommand(Command waitCommand, byte[] recievedData) {
		CommandConfirmation confirm = waitCommand
				.isConfirmationCommand(recievedData);
		if (waitCommand != null && confirm != CommandConfirmation.NO) {
			mCommandConfirmation = confirm;
			if (mSendWaitConfirmation != null) {
				mSendWaitConfirmation.release();
			}
			if (confirm == CommandConfirmation.POSITIVE) {
				commandAck(waitCommand);
			}
			return;
		}
	}

	protected boolean waitConfirmation() {
		try {
			// Waits up to getTimeout() seconds, 3 by default; a timeout, NEGATIVE or an interrupt
			// all return false.
			if (!mSendWaitConfirmation.tryAcquire(1, getTimeout(),
					TimeUnit.SECONDS)) {
				return false;
			}
			return mCommandConfirmation == CommandConfirmation.POSITIVE;
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag so sendCommand's loop stops retrying.
			Thread.currentThread().interrupt();
		}
		return false;
	}

	/**
	 * Example with defaults: a command that waits for confirmation and is never answered is sent 5
	 * times, each followed by up to 3 s of waiting, about 15 s in all, then commandFailed runs.
	 */
	protected void sendCommand(Command command) throws IOException {
		boolean confirmed = false;
		synchronized (mCurrentCommandLock) {
			mCurrentCommand = command;
		}
		boolean waitAck = command.willWaitConfirmation();
		int remainingAttempts = getRetryTimes();
		while (remainingAttempts > 0) {
			// Discards a permit left by a late confirmation of an earlier attempt, so it is not
			// taken for this one.
			mSendWaitConfirmation.drainPermits();
			sendCommand(command.getBytes());
			// Commands that need no confirmation count as confirmed after one send.
			confirmed = waitAck ? waitConfirmation() : true;
			if (confirmed || Thread.currentThread().isInterrupted()) {
				break;
			}
			--remainingAttempts;
		}
		// A confirmed or interrupted send leaves attempts above zero, so commandFailed runs only
		// when every attempt ran out.
		if (remainingAttempts == 0) {
			commandFailed(command);
		}
		synchronized (mCurrentCommandLock) {
			// Cleared so data arriving afterwards is not matched against this command.
			mCurrentCommand = null;
		}
	}

	abstract public boolean requiresSendFile();
	
	abstract public boolean requiresSend();
	
	abstract public boolean requiresRead();

	/**
	 * Hook with an empty default for subclasses.
	 */
	public void commandFailed(Command command) {

	}

	protected abstract void sendFileFailed(CommandFile command);

	public void commandAck(Command command) {

	}

	protected int getRetryTimes() {
		return 5;
	}

	protected long getTimeout() {
		return 3;
	}

}
