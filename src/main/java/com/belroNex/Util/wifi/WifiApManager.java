package com.belroNex.Util.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Turns this device's Wi-Fi access point on and off through WifiManager's hidden methods, reached
 * by reflection, and lists the clients that joined it from the ARP table.
 */
public class WifiApManager {
    private static final String TAG = WifiApManager.class.getSimpleName();
    private static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    private static final String EXTRA_WIFI_AP_STATE = "wifi_state";
    private static final int REACHABLE_TIMEOUT = 300;

    private final Context mContext;
    private final WifiManager mWifiManager;
    private IWifiListener mListener;
    private BroadcastReceiver mReceiver;

    public WifiApManager(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void setListener(IWifiListener listener) {
        mListener = listener;
    }

    /**
     * Starts reporting access point changes to the listener: true once it is enabled, false once
     * it is disabled or failed. The state already current when this is called is not reported.
     */
    public void start() {
        if (mReceiver != null)
            return;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isInitialStickyBroadcast() || mListener == null)
                    return;
                WifiAPState state = toState(intent.getIntExtra(EXTRA_WIFI_AP_STATE, -1));
                if (state == WifiAPState.WIFI_AP_STATE_ENABLED)
                    mListener.onWifiConnected(true);
                else if (state == WifiAPState.WIFI_AP_STATE_DISABLED || state == WifiAPState.WIFI_AP_STATE_FAILED)
                    mListener.onWifiConnected(false);
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(WIFI_AP_STATE_CHANGED_ACTION));
    }

    /**
     * Stops reporting access point changes; start() may be called again afterwards.
     */
    public void stop() {
        if (mReceiver == null)
            return;
        mContext.unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    /**
     * Station Wi-Fi is switched off before the access point is switched on, since most devices
     * cannot run both. A null configuration uses the one the device has stored.
     */
    public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        try {
            if (enabled)
                mWifiManager.setWifiEnabled(false);
            Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (Boolean) method.invoke(mWifiManager, wifiConfig, enabled);
        } catch (Exception e) {
            Log.e(TAG, "Cannot set the access point state", e);
            return false;
        }
    }

    /**
     * Null when the device does not tell.
     */
    public WifiConfiguration getWifiApConfiguration() {
        try {
            Method method = mWifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(mWifiManager);
        } catch (Exception e) {
            Log.e(TAG, "Cannot read the access point configuration", e);
            return null;
        }
    }

    public boolean isWifiApEnabled() {
        try {
            Method method = mWifiManager.getClass().getMethod("getWifiApState");
            return toState((Integer) method.invoke(mWifiManager)) == WifiAPState.WIFI_AP_STATE_ENABLED;
        } catch (Exception e) {
            Log.e(TAG, "Cannot read the access point state", e);
            return false;
        }
    }

    /**
     * The platform numbers the states 10 to 14 (0 to 4 before Android 4.0), in WifiAPState's
     * order.
     */
    private static WifiAPState toState(int state) {
        if (state >= 10)
            state -= 10;
        if (state < 0 || state >= WifiAPState.values().length)
            return WifiAPState.WIFI_AP_STATE_FAILED;
        return WifiAPState.values()[state];
    }

    /**
     * Reads the ARP table on a new thread, tries each client with a short reachability check, and
     * hands the list to the listener on that thread.
     */
    public void getClientList(final FinishScanListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ClientScanResult> result = new ArrayList<ClientScanResult>();
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader("/proc/net/arp"));
                    String line;
                    // Columns: IP address, HW type, Flags, HW address, Mask, Device; the first
                    // line is the header. An incomplete entry has an all-zero HW address.
                    while ((line = reader.readLine()) != null) {
                        String[] fields = line.trim().split(" +");
                        if (fields.length < 4 || !fields[3].matches("..:..:..:..:..:..") || fields[3].equals("00:00:00:00:00:00"))
                            continue;
                        boolean reachable = InetAddress.getByName(fields[0]).isReachable(REACHABLE_TIMEOUT);
                        result.add(new ClientScanResult(reachable));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Cannot read the client list", e);
                } finally {
                    try {
                        if (reader != null)
                            reader.close();
                    } catch (Exception e) {
                    }
                }
                listener.onFinishScan(result);
            }
        }).start();
    }
}
