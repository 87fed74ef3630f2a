package com.belroNex.Util.Devices.Connection;

import java.io.IOException;

/**
 * What a ClientProtocol reads, writes and queues its commands through (ConnectionService).
 */
public interface IClientConnection {
	int read(byte[] buffer, int offset, int length) throws IOException;

	int write(byte[] buffer, int offset, int length) throws IOException;

	void queueCommand(Command command);

	void clearCommands();
}
