package com.belroNex.Util.Devices.Connection;

/**
 * Told by a ClientConnection when its transport comes up or goes down.
 */
public interface IClientConnectionListener {
	void onConnected();

	void onDisconnected();
}
