// Stand-in for the card reader maker's constants (not served anywhere); written from POSCSwipeController's calls.
package com.mobile.pos.lib.Global;

public class POSConstant {

   /** The MAC key the reader last returned, shared by every controller. */
   public static String MACKey;
}
