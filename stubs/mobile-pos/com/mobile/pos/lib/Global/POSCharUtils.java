// Stand-in for the card reader maker's byte and text helpers (not served anywhere); written from BlueManager's
// and POSCSwipeController's calls.
package com.mobile.pos.lib.Global;

import android.util.Log;

import com.mobile.pos.lib.blue.ReaderState;

import java.util.ArrayList;

public class POSCharUtils {

   public static void showLogD(String tag, String message) {
      Log.d(tag, message);
   }

   public static void showLogE(String tag, String message) {
      Log.e(tag, message);
   }

   public static void showLogI(String tag, String message) {
      Log.i(tag, message);
   }

   /** Upper-case hex of the bytes; null for null. */
   public static String showResult16Str(byte[] bytes) {
      if (bytes == null) return null;
      StringBuilder hex = new StringBuilder(bytes.length * 2);
      for (byte b : bytes) hex.append(String.format("%02X", b & 0xFF));
      return hex.toString();
   }

   public static byte[] hexString2ByteArray(String hex) {
      if (hex == null) return null;
      byte[] bytes = new byte[hex.length() / 2];
      for (int i = 0; i < bytes.length; i++) {
         bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      return bytes;
   }

   /** Each character as one byte (its low eight bits). */
   public static byte[] StringToByteArray(String text) {
      byte[] bytes = new byte[text.length()];
      for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) text.charAt(i);
      return bytes;
   }

   /** Each byte as one character, 0 to 255. */
   public static char[] ByteToCharArray(byte[] bytes) {
      char[] chars = new char[bytes.length];
      for (int i = 0; i < chars.length; i++) chars[i] = byte2char(bytes[i]);
      return chars;
   }

   public static char byte2char(byte b) {
      return (char) (b & 0xFF);
   }

   /** True when the characters, their check character included, XOR to zero. */
   public static boolean checkOutStr_XOR(String block) {
      int check = 0;
      for (int i = 0; i < block.length(); i++) check ^= block.charAt(i);
      return check == 0;
   }

   /** An amount such as "12.50" as twelve digits of cents, "000000001250". */
   public static String dealMoneyStr(String amount) {
      long cents = new java.math.BigDecimal(amount).movePointRight(2).longValue();
      return String.format("%012d", cents);
   }

   /**
    * Splits BER-TLV items: a tag whose low five bits are all set takes a second byte; a length of
    * 0x81 or 0x82 is followed by one or two length bytes. Each item keeps the tag length as status,
    * the tag bytes as card type and slot, and its value as hex.
    */
   public static ArrayList<ReaderState> praseTLVStr(byte[] data) {
      ArrayList<ReaderState> items = new ArrayList<>();
      int index = 0;
      while (index < data.length) {
         ReaderState item = new ReaderState();
         char tag1 = byte2char(data[index++]);
         item.setCardType(tag1);
         item.setStatus(1);
         if ((tag1 & 0x1F) == 0x1F && index < data.length) {
            item.setSlot(byte2char(data[index++]));
            item.setStatus(2);
         }
         if (index >= data.length) break;
         int length = byte2char(data[index++]);
         if (length == 0x81) {
            length = byte2char(data[index++]);
         } else if (length == 0x82) {
            length = (byte2char(data[index]) << 8) | byte2char(data[index + 1]);
            index += 2;
         }
         length = Math.min(length, data.length - index);
         byte[] value = new byte[length];
         System.arraycopy(data, index, value, 0, length);
         index += length;
         item.setLength(length);
         item.setData(showResult16Str(value));
         items.add(item);
      }
      return items;
   }
}
