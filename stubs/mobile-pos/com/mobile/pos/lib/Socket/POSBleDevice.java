// Stand-in for the card reader maker's device record (not served anywhere); written from its callers.
package com.mobile.pos.lib.Socket;

public class POSBleDevice {

   private final String deviceName;
   private final String address;
   private final String rssi;

   public POSBleDevice(String deviceName, String address, String rssi) {
      this.deviceName = deviceName;
      this.address = address;
      this.rssi = rssi;
   }

   public String getDeviceName() {
      return deviceName;
   }

   public String getAddress() {
      return address;
   }
}
