package com.belroNex.Util.PIM;

//Listener for PIM connection status
public interface IPIMListener
{
	/**
	 * Called synchronously from PIMManager.setStatus for every status set, including repeats of
	 * the same value.
	 */
	void statusChanged(PIMConnectionStatus status);
}
