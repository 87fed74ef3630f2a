package com.belroNex.Util.Devices.Connection;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connects to a socket service found by multicast DNS service discovery on the network the device
 * is on: the first service of type SERVICE_TYPE whose name contains the given name. The platform's
 * NsdManager does the multicast DNS work. A service that connected once is kept, so later
 * connect() calls reuse its host and port without discovery; if that fails it is forgotten.
 */
@TargetApi(16)
public class JmDNSConnectionService extends ConnectionService {
    private static final String TAG = JmDNSConnectionService.class.getSimpleName();
    private static final String SERVICE_TYPE = "_socket._tcp.";

    private String mServiceName;
    private NsdManager mNsdManager;
    private NsdManager.DiscoveryListener mDiscoveryListener;
    private NsdServiceInfo mService, mConnectingService;
    // NsdManager resolves one service at a time, so later finds wait for the next discovery.
    private AtomicBoolean mResolving = new AtomicBoolean(false);

    public JmDNSConnectionService(Context context, String serviceName, ClientProtocol protocol) {
        super(context, protocol);
        mServiceName = serviceName;
    }

    @Override
    public void connect() {
        if (mService != null) {
            mConnectingService = mService;
            setConnection(new SocketClientConnection(mService.getHost(), mService.getPort()));
        } else {
            startDiscovery();
        }
    }

    protected void startDiscovery() {
        if (mNsdManager == null)
            mNsdManager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
        stopDiscovery();
        mResolving.set(false);
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "Service discovery started " + mServiceName);
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Log.d(TAG, "Service found " + service);
                if (service.getServiceName().contains(mServiceName) && mResolving.compareAndSet(false, true))
                    mNsdManager.resolveService(service, new NsdManager.ResolveListener() {
                        @Override
                        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                            Log.e(TAG, "Resolve failed " + errorCode);
                            mResolving.set(false);
                        }

                        @Override
                        public void onServiceResolved(NsdServiceInfo serviceInfo) {
                            Log.d(TAG, "Resolved " + serviceInfo);
                            stopDiscovery();
                            mConnectingService = serviceInfo;
                            setConnection(new SocketClientConnection(serviceInfo.getHost(), serviceInfo.getPort()));
                        }
                    });
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.d(TAG, "Service lost " + service);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d(TAG, "Discovery stopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                mDiscoveryListener = null;
                onDisconnected();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Stopping discovery failed: Error code:" + errorCode);
            }
        };
        mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    private void stopDiscovery() {
        if (mDiscoveryListener != null && mNsdManager != null) {
            try {
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            } catch (IllegalArgumentException e) {
                // The listener was already unregistered.
            }
        }
        mDiscoveryListener = null;
    }

    @Override
    protected void disconnect(boolean userMethode) {
        stopDiscovery();
    }

    @Override
    public void onConnected() {
        super.onConnected();
        mService = mConnectingService;
        mConnectingService = null;
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        if (mConnectingService != null) {
            mConnectingService = null;
            mService = null;
        }
    }

    @Override
    public String getID() {
        return mServiceName;
    }

    /**
     * Null until a service has connected; otherwise a second socket to the same host and port.
     */
    @Override
    protected FileClientConnection getFileConnection() throws IOException {
        if (mService != null)
            return new SocketFileClientConnection(mService.getHost(), mService.getPort());
        return null;
    }
}
