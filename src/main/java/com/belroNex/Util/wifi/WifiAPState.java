/*
 * Five access point states: disabling, disabled, enabling, enabled and failed.
 */
package com.belroNex.Util.wifi;

public enum WifiAPState {
    WIFI_AP_STATE_DISABLING,
    WIFI_AP_STATE_DISABLED,
    WIFI_AP_STATE_ENABLING,
    WIFI_AP_STATE_ENABLED,
    WIFI_AP_STATE_FAILED;
}
