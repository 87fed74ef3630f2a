/*
 * Base for card reader drivers: it handles setup, listener bookkeeping and status reporting, while
 * subclasses talk to the device. init must run before startTransaction, because status messages
 * are resolved through the context it stores. Setup takes the device config from preferences or,
 * if none is stored, asks an ICardReaderConfigProvider for one. It then saves that config and has
 * the subclass initialize with it. When the subclass calls back, the service is marked initialized
 * and handed to the caller's callback. Subclasses push events through the report methods and
 * onCardData, which pass them to every registered listener.
 */
package com.belroNex.CardReader;

import android.content.Context;

import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class CardReaderService {

    private Context mContext;
    private boolean mIntialized;

    public void addListener(ICardReaderListener listener)
    {
        synchronized (mListenersLock) {
            mListeners.add(listener);
        }
    }

    public void removeListener(ICardReaderListener listener)
    {
        synchronized (mListenersLock) {
            mListeners.remove(listener);
        }
    }

    public void  init(Context context, ICardReaderConfigProvider configProvider, final ObjectRunnable<CardReaderService> callback) {
        mContext = context;
        final belroNexDriverPreference pref = belroNexDriverPreference.getInstance();
        Map<String, String> config = pref.getCardReaderConfig();
        // No stored device config yet: ask the provider for one first
        if (config == null)
        {
        	 // The caller's callback is handed to the WeakObjectRunnable and read back from its
        	 // mData field when the provider answers.
        	 configProvider.getCardReaderConfig(getName(), getConnectionType(), new WeakObjectRunnable<CardReaderService, Map<String, String>>(this, callback) {

        		@Override
        		public void run(Map<String, String> config) {
        			CardReaderService.this.initializeInternal(config, (ObjectRunnable<CardReaderService>) mData);
        		}
        	 });
        }
        else
        {
        	initializeInternal(config, callback);
        }
    }

    private void initializeInternal(final Map<String, String> config, final ObjectRunnable<CardReaderService> callback) {
        belroNexDriverPreference.getInstance().setCardReaderDevice(config);
        
        this.initialize( config, new WeakRunnable<CardReaderService>(this, callback) {
            @Override
            public void run() {
            	CardReaderService.this.initialized((ObjectRunnable<CardReaderService>) mData);
            }
        });
    }

    /**
     * Runs only when the subclass signals that its initialize has finished. Only then does
     * isInitialized become true and the caller's callback, if any, receive this service.
     */
    private void initialized(ObjectRunnable<CardReaderService> callback)
    {
        mIntialized = true;
        if (callback != null) {
            callback.run(this);
        }
    }

    protected Context getContext()
    {
        return mContext;
    }


    /**
     * Listeners see the Connecting status before the subclass start receives the amount and
     * reference.
     */
    public void startTransaction(double amount, String reference)
    {
        reportConnecting();
        start(amount, reference);
    }

    protected abstract void start(double amount, String reference);

    public abstract ConnectionType getConnectionType();

    /**
     * Listeners are copied under the lock and called outside it, so a listener can add or remove
     * listeners during the callback without changing the list being iterated.
     */
    protected void onCardData(CardData data)
    {
        ArrayList<ICardReaderListener> listeners;
        synchronized (mListenersLock) {
            listeners =  new ArrayList<ICardReaderListener>(mListeners);
        }
        for (ICardReaderListener listener : listeners)
        {
            listener.onCardData(data);
        }
    }

    public abstract String getDeviceName();

    public abstract String getName();

    protected abstract void initialize(Map<String, String> config, Runnable callback);

    /**
     * Every add, remove and copy is guarded by mListenersLock, in addition to the synchronized
     * list's own locking.
     */
    private List<ICardReaderListener> mListeners = Collections.synchronizedList( new LinkedList<ICardReaderListener>() );
    private Object mListenersLock = new Object();

    /**
     * Error and RetryableError differ only in the status passed to listeners; how each is handled
     * is up to the listener.
     */
    protected void reportError(int errResId)
    {
        reportStatus(CardReaderStatus.Error, errResId );
    }

    protected void reportConnecting()
    {
        reportStatus(CardReaderStatus.Connecting, R.string.cardreader_connecting);
    }

    protected void reportConnected()
    {
        reportStatus(CardReaderStatus.Connected, R.string.cardreader_connected);
    }

    protected void reportDisconnected()
    {
        reportStatus(CardReaderStatus.Disconnected, R.string.cardreader_disconnected);
    }

    protected void reportWaitingSwipe()
    {
        reportStatus(CardReaderStatus.WaitingSwipe, R.string.cardreader_waiting_for_card);
    }

    protected void reportCardDetected(){
        reportStatus(CardReaderStatus.CardDetected, R.string.cardreader_card_detected);
    }

    protected void reportRetyableError(int errResId)
    {
        reportStatus(CardReaderStatus.RetryableError, errResId );
    }

    protected void reportMessage(int msgResId)
    {
        reportStatus(CardReaderStatus.Message, msgResId );
    }

    protected void reportMessage(String msg)
    {
        reportStatus(CardReaderStatus.Message, msg);
    }

    /**
     * Resolves the resource id through the context saved by init, so a call made before init has
     * no context to use.
     */
    protected void reportStatus(CardReaderStatus status, int msgResId)
    {
        reportStatus(status, mContext.getString(msgResId));
    }

    protected void reportStatus(CardReaderStatus status, String message)
    {
        ArrayList<ICardReaderListener> listeners;
        synchronized (mListenersLock) {
            listeners =  new ArrayList<ICardReaderListener>(mListeners);
        }
        for (ICardReaderListener listener : listeners)
        {
            listener.onStatus(status, message);
        }
    }

    public boolean isInitialized()
    {
        return mIntialized;
    }

}
