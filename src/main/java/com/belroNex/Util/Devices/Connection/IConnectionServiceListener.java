package com.belroNex.Util.Devices.Connection;

/**
 * Told by ConnectionService as its link goes CONNECTING, CONNECTED and DISCONNECTED.
 */
public interface IConnectionServiceListener {
	void onConnecting();

	void onConnected();

	void onDisconnected();
}
