// Stand-in for the card reader maker's frame builder (not served anywhere); written from BlueManager's and
// POSCSwipeController's calls.
package com.mobile.pos.lib.Global;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

/**
 * A frame is STX, the length of the enciphered block as two bytes, the block, ETX, and an XOR check
 * over everything after STX. The block is enciphered with dataKey and holds eight random bytes, the
 * first four bytes of those random bytes enciphered with checkKey, then the body: the two command
 * bytes and the command's TLV data.
 */
public class CommandFrame {

   /** Session keys shared with the reader. */
   public static final String dataKey = "0123456789ABCDEFFEDCBA9876543210";
   public static final String checkKey = "FEDCBA98765432100123456789ABCDEF";

   private static final SecureRandom RANDOM = new SecureRandom();

   public static byte[] build(char stx, char cmd1, char cmd2, byte[] data, char etx) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      body.write(cmd1);
      body.write(cmd2);
      if (data != null) body.write(data, 0, data.length);
      return frame(stx, body.toByteArray(), etx);
   }

   /** A command behind a three-character header, with its sequence number before the data. */
   public static byte[] buildWithHeader(char h1, char h2, char h3, char cmd1, char cmd2, char sequence, byte[] data, char etx) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      body.write(sequence);
      if (data != null) body.write(data, 0, data.length);
      byte[] frame = build('\u0002', cmd1, cmd2, body.toByteArray(), etx);
      byte[] headed = new byte[frame.length + 3];
      headed[0] = (byte) h1;
      headed[1] = (byte) h2;
      headed[2] = (byte) h3;
      System.arraycopy(frame, 0, headed, 3, frame.length);
      return headed;
   }

   /** Frames a body the way the reader frames its replies. */
   public static byte[] frame(char stx, byte[] body, char etx) {
      byte[] random = new byte[8];
      RANDOM.nextBytes(random);
      byte[] check = CryptoUtil.encrypt(POSCharUtils.hexString2ByteArray(checkKey), random);
      byte[] plain = new byte[12 + body.length];
      System.arraycopy(random, 0, plain, 0, 8);
      System.arraycopy(check, 0, plain, 8, 4);
      System.arraycopy(body, 0, plain, 12, body.length);
      byte[] block = CryptoUtil.encrypt(POSCharUtils.hexString2ByteArray(dataKey), plain);
      byte[] frame = new byte[block.length + 5];
      frame[0] = (byte) stx;
      frame[1] = (byte) (block.length >> 8);
      frame[2] = (byte) block.length;
      System.arraycopy(block, 0, frame, 3, block.length);
      frame[frame.length - 2] = (byte) etx;
      int lrc = 0;
      for (int i = 1; i < frame.length - 1; i++) lrc ^= frame[i];
      frame[frame.length - 1] = (byte) lrc;
      return frame;
   }

   /** An ISO 9564 format 0 style PIN field: '0', the PIN length, the PIN, padded with F to 16 hex digits. */
   public static String formatPin(String pin) {
      StringBuilder field = new StringBuilder("0").append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
      while (field.length() < 16) field.append('F');
      return field.toString();
   }
}
