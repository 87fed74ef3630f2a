/*
 * Abstract status source reached through a ConnectionService, with a static factory that picks the
 * concrete provider from the pushed status provider name. The factory calls onInitialize, which
 * stores the activity and lets the subclass create mConnection. It then registers this object as
 * the protocol's status listener and as a connection listener. The protocol reports through
 * onStatusChanged, which drops repeats and notifies registered listeners, while the connection
 * callbacks keep the stored device ID in preferences.
 */
package com.belroNex.Util.statusprovider;

import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.Devices.Connection.ClientProtocol;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The protocol type must implement IStatusProviderProtocol so onInitialize can attach this object
 * as its status listener.
 */
public abstract class StatusProvider<P extends ClientProtocol & IStatusProviderProtocol> implements
        IConnectionServiceListener, IStatusProviderListener
{
    protected ConnectionService<P> mConnection;
    private belroNexActivity mContext;
    private ReentrantLock mLock = new ReentrantLock();
    /**
     * Last forwarded status; because it starts at None, an initial None report is ignored.
     */
    private Status mStatus = Status.None;

    /**
     * Checks centodyne, then Yelo, then Generic, each a same-named nested class referenced by full
     * path; returns null when the name is missing or matches none.
     */
    public static StatusProvider getProvider(belroNexActivity activity, ConnectionType connectionType)
    {
        StatusProvider roofLightActivity = null;
        if (PushedConfig.getInstance().getStatusProvider() != null)
        {
            if (com.belroNex.Util.statusprovider.centodyne.StatusProvider.isEnabled(PushedConfig.getInstance()
                    .getStatusProvider()))
            {
                roofLightActivity = new com.belroNex.Util.statusprovider.centodyne.StatusProvider();
            } else if (com.belroNex.Util.statusprovider.Yelo.StatusProvider.isEnabled(PushedConfig.getInstance()
                    .getStatusProvider()))
            {
                roofLightActivity = new com.belroNex.Util.statusprovider.Yelo.StatusProvider();
            } else if (com.belroNex.Util.statusprovider.Generic.StatusProvider.isEnabled(PushedConfig.getInstance()
                    .getStatusProvider()))
            {
                roofLightActivity = new com.belroNex.Util.statusprovider.Generic.StatusProvider();
            }
        }
        if (roofLightActivity != null)
            roofLightActivity.onInitialize(activity, connectionType);
        return roofLightActivity;
    }

    private List<IStatusProviderListener> mListeners = new LinkedList<IStatusProviderListener>();

    /**
     * The contains check keeps duplicates out, so a listener is notified once per change.
     */
    public void addListener(IStatusProviderListener listener)
    {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeListener(IStatusProviderListener listener)
    {
        if (mListeners.contains(listener))
            mListeners.remove(listener);
    }

    @Override
    public void onStatusChanged(Status status)
    {
        // Only real changes go out: Online followed by Online notifies once, and a following
        // Offline notifies again with Offline.
        if (mStatus == status)
            return;
        mStatus = status;
        // A copy lets listeners register or unregister during their callback without disturbing
        // the loop.
        List<IStatusProviderListener> listeners = new ArrayList<IStatusProviderListener>(mListeners);
        for (IStatusProviderListener listener : listeners)
        {
            if (listener != null)
                listener.onStatusChanged(status);
        }
    }

    public belroNexActivity getConetxt()
    {
        if (mContext == null)
            return null;
        return mContext;
    }

    protected void onInitialize(belroNexActivity context, ConnectionType connectionType)
    {
        // Set before initialize so getConetxt and getDeviceAddress return it while the connection
        // is built.
        mContext = context;
        initialize(connectionType);
        // initialize must have assigned mConnection, since it is dereferenced here without a
        // check.
        mConnection.getProtocol().setStatusListener(this);
        mConnection.addConnectionListener(this);
    }

    protected abstract void initialize(ConnectionType connectionType);

    public void start()
    {
        connect();
    }

    protected abstract void connect();

    public void stop()
    {
        disconnect();
    }

    protected abstract void disconnect();

    public abstract boolean isConnected();

    @Override
    public void onConnecting()
    {

    }

    @Override
    public void onConnected()
    {
        if (mConnection != null)
        {
            // Saves the connected device ID, which getDeviceAddress reads on the next initialize.
            belroNexDriverPreference.getInstance().setStatusProvider(mConnection.getID());
        }
    }

    @Override
    public void onDisconnected()
    {
        // Clears the stored device ID on disconnect, whereas RoofLight keeps its saved ID.
        belroNexDriverPreference.getInstance().setStatusProvider(null);

    }

    protected String getDeviceAddress()
    {
        return belroNexDriverPreference.getInstance(getConetxt()).getStatusProvider();
    }

    public void addConnectionListener(IConnectionServiceListener listener)
    {
        if (mConnection != null)
            mConnection.addConnectionListener(listener);
    }

    public void removeConnectionListener(IConnectionServiceListener listener)
    {
        if (mConnection != null)
            mConnection.removeConnectionListener(listener);
    }

    public Status getStatus()
    {
        return mStatus;
    }
}
