/*
 * Finds a peer over network service discovery and connects to it by TCP, with this device running
 * a Wi-Fi hotspot for it. connect() reuses the last connected service if one is stored. Otherwise
 * it starts discovery when the hotspot is already up with the expected SSID, or it starts the
 * hotspot and polls its client list until a reachable client appears. Matching services that are
 * found are queued, and ResolvingThread resolves them one at a time, blocking on mResolveWait
 * between them. A successful resolve hands a SocketClientConnection to the base class, and
 * onConnected then stops discovery.
 */
package com.belroNex.Util.Devices.Connection;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.util.Log;

import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Util.wifi.ClientScanResult;
import com.belroNex.Util.wifi.FinishScanListener;
import com.belroNex.Util.wifi.IWifiListener;
import com.belroNex.Util.wifi.WifiApManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * API 16 is JELLY_BEAN, the level connect() checks before using NsdManager.
 */
@TargetApi(16)
public class NSDConnectionService extends ConnectionService implements IWifiListener {
    private static final String TAG = NSDConnectionService.class.getSimpleName();
    /**
     * Compared with equals against each found service's type, so a service is kept only if its
     * type matches exactly, trailing dot included.
     */
    private static final String SERVICE_TYPE = "_socket._tcp.";
    private static final String NETWORK_SSID = "CloverPIMAP";
    private static final String NETWORK_PASS = "WIFI_PASSWORD_PLACEHOLDER";

    /**
     * Used as a substring filter: a found service is queued only if its name contains this value.
     */
    private String mServiceName = "CloverNSDServiceSample";
    NsdManager mNsdManager;
    NsdManager.ResolveListener mResolveListener;
    NsdManager.DiscoveryListener mDiscoveryListener;
    WifiApManager mWifiApManager;
    /**
     * mService is the service of the last successful connection, reused by connect() and
     * getFileConnection(). mConnectingService is the one being tried; onConnected moves it into
     * mService.
     */
    private NsdServiceInfo mService, mConnectingService;
    /**
     * Set only through getAndSet in startDiscovery and cleared in discoveryStopped, so a second
     * discovery run is never registered while one is active.
     */
    private AtomicBoolean mDescoveryStarted = new AtomicBoolean(false);
    /**
     * Holds up to 30 services waiting to be resolved; a new queue is built for each discovery run.
     */
    BlockingQueue<NsdServiceInfo> mServicesQueue;
    /**
     * Starts with zero permits, so the resolving thread blocks after each resolveService call
     * until a failure, a disconnect or a discovery stop releases it.
     */
    Semaphore mResolveWait;
    Thread mResolvingThread;
    /**
     * Holds the service only weakly and reads every field through mParent on each access.
     */
    static class ResolvingThread implements Runnable{
        protected WeakReference<NSDConnectionService> mParent;

        public ResolvingThread(NSDConnectionService parent) {
            mParent = new WeakReference<NSDConnectionService>(parent);
        }

        public void run(){
            try{
                do {
                    // The 3 second poll timeout lets the loop recheck the discovery flag even when
                    // nothing new is found.
                    NsdServiceInfo service = mParent.get().mServicesQueue.poll(3000, TimeUnit.MILLISECONDS);
                    // A service taken from the queue is dropped without resolving if discovery has
                    // stopped or a connection already exists.
                    if ((service!=null)&&(mParent.get().mDescoveryStarted.get())&&(mParent.get().getConnectionState()!=ConnectionState.CONNECTED)){
                        System.out.println("@@@@@@@@@@@@@@@@@@@@@@@");
                        System.out.println("Start resolving " + service.getServiceName());
                        mParent.get().mNsdManager.resolveService(service, mParent.get().mResolveListener);
                        // onServiceResolved does not release, so after a successful resolve the
                        // thread stays here until the connection drops or discovery stops.
                        mParent.get().mResolveWait.acquire(1);
                        System.out.println("@@@@@@@@@@@@@@@@@@@@@@@");
                        System.out.println("Stop resolving " + service.getServiceName());
                    }
                }while(mParent.get().mDescoveryStarted.get());
                // Reached once discovery has stopped; if it ended without a connection, the
                // failure is reported so the owner can retry. Any exception, including
                // interruption, is logged and ends the thread.
                if ((mParent.get().getConnectionState() != ConnectionState.CONNECTED)){

                    mParent.get().onDisconnected();
                }
            }catch (Exception ex){
                Log.e(TAG, "Error resolvin thread thread: ", ex);
                ex.printStackTrace();
            }
        }
    };
    /**
     * Create Service discovery item
     *
     */
    public NSDConnectionService(Context context, String serviceName, ClientProtocol protocol){
        super(context, protocol);
        this.mServiceName = serviceName;
    }
    /**
     * Method will start connection setup
     */
    public void connect(){
        // Below JELLY_BEAN, NSD is not available, so the service stops instead of connecting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            System.out.println("Wifi discovery not supported");
            stop();
        }else {
            // Reconnect shortcut: the host and port of the last connected service are used
            // directly, with no discovery.
            if (mService != null) {
                mConnectingService = mService;
                int port = mService.getPort();
                InetAddress host = mService.getHost();
                setConnection(new SocketClientConnection(host, port));
            }else {
                // The manager and the hotspot watcher are created once and then kept across calls.
                // The watcher reports Wi-Fi changes through onWifiConnected.
                if (mNsdManager == null)
                    mNsdManager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
                if (mWifiApManager ==null){
                    mWifiApManager = new WifiApManager(getContext());
                    mWifiApManager.setListener(this);
                    mWifiApManager.start();
                }
                if (isAPStarted()){
                    // startDiscovery does nothing while mDescoveryStarted is still set. Only the
                    // discovery-stopped callbacks clear it, so an active run is left running.
                    if (!mDescoveryStarted.get())
                        stopDiscovery();
                    startDiscovery();
                }else
                    startAP();
            }
        }
    }
    /**
     * Stops discovery and disables the access point
     */
    protected void disconnect(boolean manual) {
        // Stops discovery first, then turns the hotspot off. The manual flag is not consulted.
        stopDiscovery();
        if (mWifiApManager != null)
            mWifiApManager.setWifiApEnabled(null, false);
    }
    /**
     * Start network discovery
     */
    private void startDiscovery() {
        // A new resolve listener, discovery listener and resolving thread are built for each run,
        // because a Thread can be started only once.
        if(!mDescoveryStarted.getAndSet(true)) {
            initializeResolveListener();
            initializeDiscoveryListener();
            mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        }
    }

    private void startAP(){

        // Any running hotspot is turned off first so that the new configuration takes effect.
        if (mWifiApManager.isWifiApEnabled())
            mWifiApManager.setWifiApEnabled(null, false);

        WifiConfiguration netConfig = new WifiConfiguration();
        // Fixed prefix, an underscore, then the vehicle reference; isAPStarted and getWifiSSID
        // compare against the same string. For a reference of 7 the SSID is the prefix followed by
        // "_7".
        netConfig.SSID = NETWORK_SSID+"_"+PushedConfig.getInstance().getVehicleRef();
        netConfig.preSharedKey = NETWORK_PASS;
        netConfig.status = WifiConfiguration.Status.ENABLED;
        // WPA and WPA2 pre-shared key, allowing both CCMP and TKIP ciphers.
        netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        netConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        netConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

        mWifiApManager.setWifiApEnabled(netConfig, true);

        // Discovery does not start here; it starts once the client-list listener sees a reachable
        // client.
        mWifiApManager.getClientList(mWifiAPClientsListener);


    }

    private boolean isAPStarted(){
        if (!mWifiApManager.isWifiApEnabled())
            return false;
        // Case-insensitive match, so a hotspot left on with a different name counts as not started
        // and is reconfigured.
        if (mWifiApManager.getWifiApConfiguration().SSID.equalsIgnoreCase(NETWORK_SSID+"_"+PushedConfig.getInstance().getVehicleRef()))
            return true;
        else
            return false;
    }

    private void initializeDiscoveryListener() {
        if (mServicesQueue != null)
            mServicesQueue.clear();

        // Each run gets a fresh queue, thread and semaphore, so nothing queued or owed from an
        // earlier run carries over.
        mServicesQueue  = new ArrayBlockingQueue<NsdServiceInfo>(30);
        mResolvingThread = new Thread(new ResolvingThread(this));
        mResolveWait = new Semaphore(0);
        mDiscoveryListener = new NsdManager.DiscoveryListener(){

            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(TAG, "Service discovery started " + mServiceName);
                // The resolving thread starts only after discovery has really begun, so it never
                // runs if the start fails.
                mResolvingThread.start();

            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {

                Log.d(TAG, "Service discovery success" + service);
                if (!service.getServiceType().equals(SERVICE_TYPE)) {
                    // Service type is the string containing the protocol and
                    // transport layer for this service.
                    Log.d(TAG, "Unknown Service Type: " + service.getServiceType());
                } else if (service.getServiceName().contains(mServiceName)){
                    // Queued for the resolving thread
                    mServicesQueue.add(service);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                // When the network service is no longer available.
                Log.e(TAG, "service lost" + service);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "Discovery stopped: " + serviceType);
                discoveryStopped();
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                // Discovery never began, so the resolving thread was never started; the failure is
                // reported directly so connect() can be retried.
                discoveryStopped();
                onDisconnected();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                // The flag is cleared even though stopping failed, so a later startDiscovery can
                // register again.
                discoveryStopped();
            }
        };

    }

    /**
     * Clearing the listener turns stopDiscovery into a no-op. The release wakes the resolving
     * thread, which then sees the flag cleared and leaves its loop.
     */
    private void discoveryStopped(){
        mDescoveryStarted.set(false);
        mDiscoveryListener = null;
        if (mResolveWait!=null)
            mResolveWait.release();
    }
    /**
     * Create resolve listener after service discovered
     */
    public void initializeResolveListener() {
        mResolveListener = new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Resolve failed" + errorCode);
                // The release lets the resolving thread move on to the next queued service.
                if (mResolveWait!=null)
                    mResolveWait.release();

            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.e(TAG, "Resolve Succeeded. " + serviceInfo);
                // Records which service is being tried, so onConnected can keep it or
                // onDisconnected can drop it.
                mConnectingService = serviceInfo;
                int port = serviceInfo.getPort();
                InetAddress address = serviceInfo.getHost();
                setConnection(new SocketClientConnection(address, port));
            }
        };
    }

    public void onDisconnected(){
        super.onDisconnected();
        // After onConnected, mConnectingService is null, so a drop of an established connection
        // keeps mService and connect() retries the same host. Only a failed attempt clears both
        // fields.
        if (mConnectingService!=null){
            mConnectingService = null;
            mService = null;

        }
        // Frees the resolving thread so it can try the next queued service.
        if (mResolveWait!=null)
            mResolveWait.release();
    }

    /**
     * Returns the SSID only when the hotspot is on and carries the expected name, otherwise null;
     * getID() exposes this value.
     */
    private String getWifiSSID(){
        if (!mWifiApManager.isWifiApEnabled())
            return null;
        WifiConfiguration wifiConfig = mWifiApManager.getWifiApConfiguration();

        if (wifiConfig.SSID.equalsIgnoreCase(NETWORK_SSID+"_"+PushedConfig.getInstance().getVehicleRef()))
            return wifiConfig.SSID;

        return null;
    }

    public String getID(){
        return getWifiSSID();
    }

    protected FileClientConnection getFileConnection() throws IOException {
        // Opens a second socket to the same host and port as the connected service; returns null
        // before any connection has succeeded.
        if (mService!=null)
            return new SocketFileClientConnection(mService.getHost(), mService.getPort());
        else
            return null;
    }

    public void onConnected(){
        // Order matters: the service is stored before discovery stops. The stop callback then
        // clears the flag and releases the semaphore, and the resolving thread exits without
        // reporting a disconnect because the state is now connected.
        super.onConnected();
        mService = mConnectingService;
        mConnectingService = null;
        stopDiscovery();
    }


    public void onWifiConnected(boolean connected) {
        // Only the loss of Wi-Fi is acted on; regaining it triggers nothing here.
        if (!connected){
            onDisconnected();
        }
    }


    private void stopDiscovery() {

        // Does nothing before the first discovery or after discoveryStopped has cleared the
        // listener.
        if ((mDiscoveryListener!=null)&&(mNsdManager!=null)) {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
        }
    }


    /**
     * The client list is polled again after a 2 second sleep on the calling thread until a
     * reachable client is found.
     */
    private FinishScanListener mWifiAPClientsListener = new FinishScanListener() {
        @Override
        public void onFinishScan(ArrayList<ClientScanResult> result) {
            if (result.size()>0){
                // The first reachable client restarts discovery and ends polling. An empty list,
                // or a list with no reachable client, falls through to the retry.
                for (ClientScanResult clientResult: result){
                    if (clientResult.isReachable()){
                        stopDiscovery();
                        startDiscovery();
                        return;
                    }
                }
            }
            try {
                Thread.sleep(2000);
            }catch (InterruptedException ex){
                ex.printStackTrace();
            }
            mWifiApManager.getClientList(mWifiAPClientsListener);
        }
    };

}
