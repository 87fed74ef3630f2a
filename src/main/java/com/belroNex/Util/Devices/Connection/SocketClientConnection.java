/*
 * Client connection over a TCP socket to a given host and port. connect() opens the socket with
 * keep-alive and timeouts, wraps its streams and reports success or failure to the base class.
 * read and write pass straight through those streams and print the traffic as text to standard
 * output. disconnect() shuts the socket down and releases it.
 */
package com.belroNex.Util.Devices.Connection;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketClientConnection extends ClientConnection {
    private static final String TAG = SocketClientConnection.class.getCanonicalName();

    InetAddress mHost;
    int mPort;
    private Socket mSocket;

    DataInputStream mInput;
    DataOutputStream mOutput;

    public SocketClientConnection(InetAddress host, int port){
        super();
        mHost = host;
        mPort = port;
    }
    /**
     * Connects to the NSD service socket, trying up to three times.
     * If every attempt fails, the connection reports itself disconnected.
     */
    @Override
    public void connect() {
        int i = 3;//retry cycles count
        // With three tries, failures count i down 3, 2, 1, 0. The loop then ends with mSocket null
        // and onDisconnected is reported once.
        do {
            try {
                //create socket
                mSocket = new Socket();
                mSocket.setKeepAlive(true);
                // A read that waits 20 seconds with no data throws SocketTimeoutException.
                mSocket.setSoTimeout(20000);//20 seconds of read timeout
                mSocket.connect(new InetSocketAddress(mHost,mPort), 30000);//30 seconds connecting timeout
                //init input and output streams
                mInput = new DataInputStream(mSocket.getInputStream());
                mOutput = new DataOutputStream(mSocket.getOutputStream());
                // Success is reported before leaving the loop; the break skips the retry
                // condition.
                onConnected();
                break;
            } catch (IOException e) {
                e.printStackTrace();
                // Setting the socket to null on failure is what keeps the loop retrying and
                // selects the failure report after it.
                mSocket = null;
                i--;
            }
        }while((mSocket==null)&&(i>0));
        if (mSocket==null) {
            onDisconnected();
        }
    }
    /**
     * Close opened connections
     */
    @Override
    public void disconnect() {
        // Each step has its own try block, so one failing step does not skip the rest. Output is
        // shut down first so the peer sees end of stream.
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
            try {
                if (mOutput!=null)
                    mOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mOutput = null;
            try {
                if (mInput!=null)
                    mInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInput = null;
            try{
                if ((mSocket.isConnected())&&(!mSocket.isClosed()))
                    mSocket.close();
            }catch (Exception e){
                Log.e(TAG, "Error when closing output.");
            }
        }
        // Cleared even when no socket existed, so calling disconnect again is harmless.
        mSocket = null;
    }

    @Override
    public int read(byte[] data, int start, int length) throws IOException {
        if (mInput == null)
            throw new IOException();

        // May return fewer bytes than length. End of stream (-1) is turned into an IOException, so
        // callers never see a negative count.
        int result = mInput.read(data, start, length);

        if(result < 0)
            throw new IOException();
        System.out.println("======================");
        // Decoded with the platform default charset, for logging only.
        System.out.println("RECEIVED:"+new String(data, start, result));
        System.out.println("======================");

        return result;
    }

    @Override
    public int write(byte[] data, int start, int length) throws IOException {
        if (mOutput == null)
            throw new IOException();

        System.out.println("======================");
        System.out.println("SENDING:"+new String(data, start, length));
        System.out.println("======================");
        // Writes the whole range or throws; there are no partial writes.
        mOutput.write(data, start, length);

        // Returns the number of bytes written: start 2 and length 10 writes 10 bytes
        // and returns 10.
        return length;
    }
    /**
     * @return true - keep alive option needed for socket connection
     */
    @Override
    public boolean requiresKeepAlive() {
        return true;
    }
}
