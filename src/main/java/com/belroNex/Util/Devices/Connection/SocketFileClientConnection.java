/*
 * Write-only TCP connection whose constructor connects at once, so a connect failure throws from
 * the constructor and no half-built object is returned. The socket has no read timeout, and
 * close() shuts it down and closes it.
 */
package com.belroNex.Util.Devices.Connection;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketFileClientConnection extends FileClientConnection {

    private static final String TAG = SocketFileClientConnection.class.getCanonicalName();
    private Socket mSocket;
    DataOutputStream mOutput;

    public SocketFileClientConnection(InetAddress address, int port) throws IOException {
        mSocket = new Socket();
        mSocket.setKeepAlive(true);
        // Zero means reads block with no time limit.
        mSocket.setSoTimeout(0);//no read timeout
        mSocket.connect(new InetSocketAddress(address,port), 30000);//30 seconds connecting timeout
        mOutput = new DataOutputStream(mSocket.getOutputStream());
    }

    @Override
    public void close() {
        // Each shutdown and close step is guarded and caught separately, so close() can be called
        // on a socket in any state.
        if (mSocket!=null){
            try{
                if ((mSocket.isConnected())&&(!mSocket.isClosed())&&(!mSocket.isOutputShutdown()))
                    mSocket.shutdownOutput();
            }catch (Exception e){
                Log.e(TAG, "Error when closing output.");
            }
            try{
                if ((mSocket.isConnected())&&(!mSocket.isClosed())&&(!mSocket.isInputShutdown()))
                    mSocket.shutdownInput();
            }catch (Exception e){
                Log.e(TAG, "Error when closing output.");
            }

            try{
                if ((mSocket.isConnected())&&(!mSocket.isClosed()))
                    mSocket.close();
            }catch (Exception e){
                Log.e(TAG, "Error when closing output.");
            }
        }
        mSocket = null;
    }

    public int write(byte[] data, int start, int length) throws IOException {
        if (mOutput == null)
            throw new IOException();

        // Writes the whole range or throws, then reports length as written.
        mOutput.write(data, start, length);
        // Returns the number of bytes written.
        return length;
    }
}
