/*
 * Write-only channel used to stream one file in chunks, then closed.
 */
package com.belroNex.Util.Devices.Connection;

import java.io.IOException;

public abstract class FileClientConnection {
    public abstract void close();
    public abstract int write(byte[] bytes, int offset, int length) throws IOException;
}
