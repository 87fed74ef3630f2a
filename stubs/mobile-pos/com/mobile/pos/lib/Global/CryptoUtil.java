// Stand-in for the card reader maker's cipher helper (not served anywhere); written from BlueManager's calls.
package com.mobile.pos.lib.Global;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Triple DES with a 16-byte (two-key) or 24-byte key, ECB, PKCS#5 padding; null when it fails. */
public class CryptoUtil {

   public static byte[] encrypt(byte[] key, byte[] data) {
      return run(Cipher.ENCRYPT_MODE, key, data);
   }

   public static byte[] decrypt(byte[] key, byte[] data) {
      return run(Cipher.DECRYPT_MODE, key, data);
   }

   private static byte[] run(int mode, byte[] key, byte[] data) {
      try {
         byte[] full = new byte[24];
         System.arraycopy(key, 0, full, 0, key.length);
         if (key.length == 16) System.arraycopy(key, 0, full, 16, 8);
         Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
         cipher.init(mode, new SecretKeySpec(full, "DESede"));
         return cipher.doFinal(data);
      } catch (Exception e) {
         return null;
      }
   }
}
