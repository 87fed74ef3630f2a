/*
 * Carries a payload of type T, an optional file description and a priority used for ordering,
 * where lower values compare as smaller. Subclasses supply the wire bytes and decide whether
 * received data confirms them. The file getters return null when no file is attached.
 */
package com.belroNex.Util.Devices.Connection;

public abstract class Command<T> implements Comparable {

	protected T mData;

	private CommandFile mFile;

	private long mPriority;

	public Command(T data) {
		mData = data;
		// Defaulting to the creation time makes commands built earlier compare smaller, so sorting
		// by compareTo puts them in creation order.
		mPriority = System.nanoTime();
	}

	public Command(T data, long priority) {
		mData = data;
		mPriority = priority;
	}

	public Command(T data, CommandFile file, long priority) {
		mData = data;
		mFile = file;
		mPriority = priority;
	}

	abstract public byte[] getBytes();

	public abstract boolean willWaitConfirmation();

	public abstract CommandConfirmation isConfirmationCommand(byte[] data);

	public CommandFile getFile() {
		return mFile;
	}

	public String getPath() {
		return mFile != null ? mFile.getPath() : null;
	}

	public String getExtra() {
		return mFile != null ? mFile.getExtra() : null;
	}

	public String getName() {
		return mFile != null ? mFile.getName() : null;
	}

	public String getFileName() {
		return mFile != null ? mFile.getFileName() : null;
	}

	@Override
	public int compareTo(Object another) {
		// Casts the argument to Command, so comparing with another type throws ClassCastException.
		if (mPriority < ((Command) another).mPriority) {
			return -1;
		} else if (mPriority == ((Command) another).mPriority) {
			return 0;
		}
		return 1;
	}

}
