// Stand-in for the card reader maker's helper class (not served anywhere); written from BlueManager's calls.
package com.mobile.pos.lib.Global;

public class Global {

   public static boolean isEmpty(String value) {
      return value == null || value.length() == 0;
   }

   public static byte[] subByte(byte[] source, int start, int length) {
      byte[] part = new byte[length];
      System.arraycopy(source, start, part, 0, length);
      return part;
   }
}
