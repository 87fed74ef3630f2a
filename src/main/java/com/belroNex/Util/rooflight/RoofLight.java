/*
 * Abstract roof light driven through a ConnectionService, plus a static factory that picks the
 * concrete light from the pushed provider name. The factory calls onInitialize, which stores the
 * activity and lets the subclass create mConnection. It then registers this object as the
 * protocol's light listener and as a connection listener. Device reports arrive as lightOn and
 * lightOff, which update the cached state that open and close check and notify the registered
 * listeners.
 */
package com.belroNex.Util.rooflight;

import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.Devices.Connection.ClientProtocol;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;
import com.belroNex.Util.rooflight.Generic.GenericRoofLight;
import com.belroNex.Util.rooflight.Yelo.YeloRoofLight;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The protocol type must be both a ClientProtocol and an IRooflightProtocol so that onInitialize
 * can attach the light listener to it.
 */
public abstract class RoofLight<P extends ClientProtocol & IRooflightProtocol> implements IConnectionServiceListener,
        IRooflightListener
{
    // Constants
    private static final long SHOW_DISCONNECTED_TIMER = 10000L;
    /**
     * Assigned by the subclass in initialize; it is null before that, which is why most methods
     * check it.
     */
    protected ConnectionService<P> mConnection;
    private belroNexActivity mContext;
    /**
     * Changes only when the device reports through lightOn or lightOff, never when open or close
     * sends a command; false at start.
     */
    private boolean mLightOn;
    private ReentrantLock mLock = new ReentrantLock();

    /**
     * Returns null when no provider is configured or the name matches neither variant; the Yelo
     * check runs first, and matching ignores case, so "yelo" yields a YeloRoofLight.
     */
    public static RoofLight getRoofLight(belroNexActivity activity, ConnectionType connectionType)
    {
        RoofLight roofLightActivity = null;
        if (PushedConfig.getInstance().getRoofLightProvider() != null)
        {
            if (YeloRoofLight.isEnabled(PushedConfig.getInstance().getRoofLightProvider()))
            {
                roofLightActivity = new YeloRoofLight();
            }
            else if (GenericRoofLight.isEnabled(PushedConfig.getInstance().getRoofLightProvider()))
            {
                roofLightActivity = new GenericRoofLight();
            }
        }
        if (roofLightActivity != null)
            roofLightActivity.onInitialize(activity, connectionType);
        return roofLightActivity;
    }

    private List<IRooflightListener> mListeners = new LinkedList<IRooflightListener>();

    /**
     * The contains check keeps a listener from being registered twice, so it is notified once per
     * event.
     */
    public void addListener(IRooflightListener listener)
    {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeListener(IRooflightListener listener)
    {
        if (mListeners.contains(listener))
            mListeners.remove(listener);
    }

    @Override
    public void lightOn()
    {
        mLightOn=true;
        // Iterates over a copy so a listener may add or remove listeners during its callback
        // without disturbing the loop.
        List<IRooflightListener> listeners = new ArrayList<IRooflightListener>(mListeners);
        for (IRooflightListener listener : listeners)
        {
            if (listener != null)
                listener.lightOn();
        }
    }

    @Override
    public void lightOff()
    {
        mLightOn=false;
        List<IRooflightListener> listeners = new ArrayList<IRooflightListener>(mListeners);
        for (IRooflightListener listener : listeners)
        {
            if (listener != null)
                listener.lightOff();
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
        // Set before initialize because subclasses read getConetxt and getDeviceAddress while
        // building the connection.
        mContext = context;
        initialize(connectionType);
        // initialize must have assigned mConnection, as this line dereferences it without a check.
        mConnection.getProtocol().setLightListener(this);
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

    protected boolean isLightOn()
    {
        return mLightOn;
    }

    /**
     * Sends lightOn only when the cached state is off; until the device reports back, each call
     * sends the command again.
     */
    public void open()
    {
        if (!isLightOn() && mConnection != null)
            mConnection.getProtocol().lightOn();
    }

    public void close()
    {
        if (isLightOn() && mConnection != null)
            mConnection.getProtocol().lightOff();
    }

    public abstract boolean isConnected();

    protected abstract String getConnectionAddress();

    @Override
    public void onConnected()
    {
        if (mConnection != null)
        {
            // Stores the connected device ID so the next getDeviceAddress returns it and
            // initialize reopens the same device.
            belroNexDriverPreference.getInstance().setRooflight(mConnection.getID());
        }
    }

    @Override
    public void onDisconnected()
    {
    }

    protected String getDeviceAddress()
    {
        return belroNexDriverPreference.getInstance(getConetxt()).getRooflight();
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

    public ConnectionState getConnectionState()
    {
        if (mConnection != null)
        {
            return mConnection.getConnectionState();
        }
        return ConnectionState.DISCONNECTED;
    }
}
