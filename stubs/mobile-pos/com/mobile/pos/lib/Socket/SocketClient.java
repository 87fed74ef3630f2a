// Stand-in for the card reader maker's Bluetooth link (not served anywhere); written from BlueManager's calls.
// The reader is reached as a serial port over RFCOMM.
package com.mobile.pos.lib.Socket;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;

import com.mobile.pos.lib.Global.POSCharUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class SocketClient {

   private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

   private BluetoothSocket socket;
   private POSBleDevice device;

   /** Blocks until the link is up or fails; the timeout bounds nothing the platform call does not. */
   public void connect(String address, Context context, long timeout) {
      disconnect();
      try {
         BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
         if (adapter == null) return;
         adapter.cancelDiscovery();
         BluetoothDevice remote = adapter.getRemoteDevice(address);
         BluetoothSocket link = remote.createRfcommSocketToServiceRecord(SERIAL_PORT);
         link.connect();
         socket = link;
         device = new POSBleDevice(remote.getName(), address, "");
      } catch (IOException | IllegalArgumentException e) {
         POSCharUtils.showLogE("SocketClient", "connect failed: " + e);
         socket = null;
      }
   }

   public boolean isConnected() {
      return socket != null && socket.isConnected();
   }

   public POSBleDevice getDevice() {
      return device;
   }

   public boolean disconnect() {
      if (socket == null) return true;
      try {
         socket.close();
         return true;
      } catch (IOException e) {
         return false;
      } finally {
         socket = null;
      }
   }

   /** Writes the frame; false when there is no link or the write fails. */
   public boolean send(byte[] data, int timeout) {
      if (!isConnected()) return false;
      try {
         socket.getOutputStream().write(data);
         socket.getOutputStream().flush();
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Writes the frame and reads one reply within timeout seconds: either the two-byte busy answer
    * "07", or STX, two length bytes, the block, ETX and the check byte. Null on timeout or failure.
    */
   public byte[] transceive(byte[] data, int timeout) {
      if (!send(data, timeout)) return null;
      long deadline = SystemClock.uptimeMillis() + timeout * 1000L;
      try {
         InputStream in = socket.getInputStream();
         ByteArrayOutputStream reply = new ByteArrayOutputStream();
         int expected = 3;
         while (reply.size() < expected) {
            if (SystemClock.uptimeMillis() > deadline) return null;
            if (in.available() == 0) {
               SystemClock.sleep(10);
               continue;
            }
            int b = in.read();
            if (b < 0) return null;
            reply.write(b);
            byte[] got = reply.toByteArray();
            if (got.length == 2 && got[0] == '0') return got;
            if (got.length == 3) expected = 3 + (((got[1] & 0xFF) << 8) | (got[2] & 0xFF)) + 2;
         }
         return reply.toByteArray();
      } catch (IOException e) {
         return null;
      }
   }
}
