/*
 * Acts as the abstract base and single global instance for a PIM payment device worker. initialize
 * loads the provider class by name, creates it by reflection and calls onInitialize, which stores
 * the activity, subscribes to GPS and hands the connection type to the subclass. Meter state
 * changes are passed on only when they differ, and connection status changes go to IPIMListener
 * objects. Payments go to belroNexPaymentRunnable listeners after a missing booking ID is filled
 * in. clearInstance tears the instance down through destroy, while stop only disconnects and drops
 * the instance.
 */
package com.belroNex.Util.PIM;

import android.location.Location;
import android.os.HandlerThread;
import android.os.Looper;

import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.Type;
import com.belroNex.CardReader.CardData;
import com.belroNex.Driver.IGPSRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.Devices.Connection.ConnectionType;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PluginManager;
import com.belroNex.Util.prepaid.IPrepaid;
import com.belroNex.Util.prepaid.PrepaidManager;
import com.belroNex.Util.prepaid.PrepaidResponse;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

// Manager of the PIM device
public abstract class PIMManager implements IPIM, IGPSRunnable, IPrepaid
{
    /**
     * Null until initialize succeeds, and null again after clearInstance or stop.
     */
    private static PIMManager mInstance;

    protected belroNexActivity mContext;
    private List<belroNexPaymentRunnable> mListeners = new LinkedList<>();
    private HandlerThread mHandlerThread;
    private belroNexMeterState mState = belroNexMeterState.NOT_AVAILABLE;
    private String mProvider;
    private PIMConnectionStatus mStatus;
    private Queue<IPIMListener> mPIMListeners = new ConcurrentLinkedQueue<>();

    private Type mType;

    public static PIMManager getInstance()
    {
        return mInstance;
    }

    public static void clearInstance()
    {
        if (mInstance != null)
        {
            mInstance.destroy();
        }

        mInstance = null;
    }

    /**
     * Disconnects first, then releases the payment listeners, the handler thread and the context;
     * any call that needs the context or the payment list fails after this.
     */
    protected void destroy()
    {
        disconnect();

        if (mListeners != null)
        {
            mListeners.clear();
        }

        mListeners = null;

        if (mHandlerThread != null)
        {
            try
            {
                mHandlerThread.quit();
            }
            catch (Exception ignored)
            {
            }
        }

        mHandlerThread = null;
        mContext = null;
    }

    public static void initialize(final belroNexActivity context, final String pim, ConnectionType connectionType)
    {
        try
        {
            // Create the instance
            Class<?> objClass = PluginManager.getInstance(context).loadClass(pim, "com.belroNex.Util.PIM." + pim + "." + pim + "PIM");
            // The provider class is expected to have a public no-argument constructor; with pim
            // "Foo" the class loaded is com.belroNex.Util.PIM.Foo.FooPIM.
            mInstance = (PIMManager) objClass.newInstance();
            mInstance.setProvider(pim);
            mInstance.onInitialize(context, connectionType);
        }
        catch (Exception e)
        {
            // Errors are only printed; if the failure happens after mInstance is assigned, the
            // instance stays in place without being fully set up.
            e.printStackTrace();
        }
    }

    public Looper getPostLooper()
    {
        // The background thread is created once on the first call and reused; destroy quits it,
        // and the next call then makes a new one.
        if (mHandlerThread == null)
        {
            mHandlerThread = new HandlerThread("belroNexPIMManager");
            mHandlerThread.start();
        }

        return mHandlerThread.getLooper();
    }

    protected void onInitialize(belroNexActivity context, ConnectionType connectionType)
    {
        mContext = context;
        mContext.GPS().addActionListener(this);

        initialize(connectionType);
    }

    public void start(JSONObject settings)
    {
        connect(settings);
    }

    protected abstract void connect(JSONObject settings);

    /**
     * Unlike clearInstance, this does not quit the handler thread, clear listeners or drop the
     * context on the old instance.
     */
    public void stop()
    {
        disconnect();
        mInstance = null;
    }

    protected abstract void disconnect();

    @Override
    public void setSignatureDisabled(boolean value)
    {
        belroNexDriverPreference.getInstance().setSignatureDisabled(value);
    }

    @Override
    public boolean isSignatureDisabled()
    {
        return belroNexDriverPreference.getInstance().getSignatureDisabled();
    }

    @Override
    public void onChangeState(belroNexMeterState state)
    {
        System.out.println("CHANGING STATE: " + state.name());
        // mState starts as NOT_AVAILABLE, so a first NOT_AVAILABLE report is not forwarded, and a
        // repeated state reaches changeState only once.
        if (mState != state)
        {
            mState = state;
            changeState(state);
        }
    }

    protected abstract void changeState(belroNexMeterState state);

    public abstract void onChangeMeter(FareCalculator.belroNexMeterData meterData);

    public belroNexMeterState getState()
    {
        return mState;
    }

    protected void setProvider(String provider)
    {
        this.mProvider = provider;
    }

    public String getProvider()
    {
        return mProvider;
    }

    protected belroNexActivity getContext()
    {
        return mContext;
    }

    @Override
    public void addPaymentListener(belroNexPaymentRunnable listener)
    {
        // Uses equals through contains, so a listener already in the list is ignored.
        if (!mListeners.contains(listener))
        {
            mListeners.add(listener);
        }
    }

    protected void onPayment(belroNexPaymentData data)
    {
        // An ID of 0 counts as not set and is replaced with the activity's active ID; a null data
        // object is still passed on to the listeners unchanged.
        if (data != null && data.ID == 0)
        {
            data.ID = mContext.getActiveId();
        }

        for (belroNexPaymentRunnable runnable : mListeners)
        {
            runnable.payment(data);
        }
    }

    public abstract void printLastReceipt(Booking booking);

    public void clearData()
    {
    }

    public abstract void clear();

    public abstract void set(String key, String value);

    public abstract void get(String key, ObjectRunnable<String> callback);

    protected abstract String getName();

    public abstract void setMeter(belroNexMeterManager meterManager);

    public abstract void settings();

    @Override
    public boolean supportsVIP()
    {
        return false;
    }

    @Override
    public boolean supportsSettings()
    {
        return false;
    }

    @Override
    public void rawLocationChanged(Location location)
    {
        // forward raw GPS to the PIM implementation
        gps(location);
    }

    @Override
    public void locationChanged(Location location)
    {

    }

    public void setAccount(Type type)
    {
        mType = type;
    }

    public Type getAccount()
    {
        return mType;
    }

    public void addListener(IPIMListener listener)
    {
        // The concurrent queue lets a listener remove itself during a status callback, as
        // PIMConnectionNotifier.stop does, without breaking the loop.
        if (mPIMListeners != null && !mPIMListeners.contains(listener))
        {
            mPIMListeners.add(listener);
        }
    }

    public void removeListener(IPIMListener listener)
    {
        if (mPIMListeners != null)
        {
            mPIMListeners.remove(listener);
        }
    }

    protected void setStatus(PIMConnectionStatus status)
    {
        mStatus = status;
        // Listeners are called on the thread that calls setStatus.
        onStatusChanged(status);
    }

    private void onStatusChanged(PIMConnectionStatus status)
    {
        // The guard tests the payment listener list, which destroy sets to null; after that, no
        // status listener is notified.
        if (mListeners != null)
        {
            for (IPIMListener listener: mPIMListeners)
            {
                listener.statusChanged(status);
            }
        }
    }

    public PIMConnectionStatus getStatus()
    {
        // Null until the subclass first calls setStatus.
        return mStatus;
    }

    // Prepaid Support - core implementation for belroNex
    @Override
    public void prepaidCard(final boolean check, final double amount, final int passengers, final CardData cardData, final ObjectRunnable<PrepaidResponse> callback)
    {
        // Prepaid requests are passed straight to the shared PrepaidManager, whatever the
        // provider.
        PrepaidManager.getInstance().prepaidCard(check, amount, passengers, cardData, callback);
    }
}
