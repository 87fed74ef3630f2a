package com.belroNex.Util.Devices.Connection;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.belroNex.Util.wifi.ClientScanResult;
import com.belroNex.Util.wifi.FinishScanListener;
import com.belroNex.Util.wifi.IWifiListener;
import com.belroNex.Util.wifi.WifiApManager;

import java.util.ArrayList;

/**
 * Hosts a Wi-Fi access point with the given SSID and password, waits until a client that joined
 * it answers, then connects to the socket service that client offers, found by service discovery
 * on the access point's network (any service name).
 */
@TargetApi(16)
public class HotspotConnectionService extends JmDNSConnectionService implements IWifiListener {
    private static final long CLIENT_POLL_DELAY = 2000;

    private String mSSID;
    private String mPassword;
    private WifiApManager mWifiApManager;

    public HotspotConnectionService(Context context, ClientProtocol protocol, String ssid, String password) {
        super(context, "", protocol);
        mSSID = ssid;
        mPassword = password;
    }

    /**
     * Discovery runs once the access point is up with this SSID; otherwise the access point is
     * started first and discovery follows when a client answers.
     */
    @Override
    protected void startDiscovery() {
        if (mWifiApManager == null) {
            mWifiApManager = new WifiApManager(getContext());
            mWifiApManager.setListener(this);
            mWifiApManager.start();
        }
        if (isAPStarted())
            super.startDiscovery();
        else
            startAP();
    }

    /**
     * Without an SSID the access point is enabled with the configuration the device has stored.
     */
    private void startAP() {
        WifiConfiguration netConfig = null;
        if (mSSID != null) {
            if (mWifiApManager.isWifiApEnabled())
                mWifiApManager.setWifiApEnabled(null, false);
            netConfig = new WifiConfiguration();
            netConfig.SSID = mSSID;
            netConfig.preSharedKey = mPassword;
            netConfig.status = WifiConfiguration.Status.ENABLED;
            netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            netConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            netConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        }
        mWifiApManager.setWifiApEnabled(netConfig, true);
        mWifiApManager.getClientList(mClientsListener);
    }

    private boolean isAPStarted() {
        if (!mWifiApManager.isWifiApEnabled())
            return false;
        if (mSSID == null)
            return true;
        WifiConfiguration config = mWifiApManager.getWifiApConfiguration();
        return config != null && mSSID.equalsIgnoreCase(config.SSID);
    }

    /**
     * Polls the client list every CLIENT_POLL_DELAY until a client answers, while the service is
     * started and not yet connected.
     */
    private FinishScanListener mClientsListener = new FinishScanListener() {
        @Override
        public void onFinishScan(ArrayList<ClientScanResult> clients) {
            for (ClientScanResult client : clients) {
                if (client.isReachable()) {
                    HotspotConnectionService.super.startDiscovery();
                    return;
                }
            }
            try {
                Thread.sleep(CLIENT_POLL_DELAY);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isStarted() && getConnectionState() == ConnectionState.CONNECTING)
                mWifiApManager.getClientList(mClientsListener);
        }
    };

    /**
     * The access point is switched off only when the service is stopped, so a reconnect finds it
     * still up.
     */
    @Override
    protected void disconnect(boolean userMethode) {
        super.disconnect(userMethode);
        if (userMethode && mWifiApManager != null)
            mWifiApManager.setWifiApEnabled(null, false);
    }

    @Override
    public void onWifiConnected(boolean connected) {
        if (!connected)
            onDisconnected();
    }

    @Override
    public String getID() {
        return mSSID;
    }
}
