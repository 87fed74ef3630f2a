/*
 * Callback told, through one boolean, whether Wi-Fi is connected.
 */
package com.belroNex.Util.wifi;

public interface IWifiListener {
     void onWifiConnected(boolean isWifiConnected);
}
