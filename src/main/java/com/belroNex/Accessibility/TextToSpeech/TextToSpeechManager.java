/*
 * Base text-to-speech manager that keeps the Android context and holds readiness listeners until a
 * subclass reports that the engine is ready. ready either stores a listener or, once triggerReady
 * has run, calls it at once. triggerReady sets the flag and calls each stored non-null listener,
 * working from a copy taken under the lock.
 */
package com.belroNex.Accessibility.TextToSpeech;

import android.content.Context;

import com.belroNex.Accessibility.TextToSpeech.android.TextToSpeechManagerImpl;

import java.util.LinkedList;
import java.util.List;

public abstract class TextToSpeechManager implements ITextToSpeech{
    private final Context mContext;
    private boolean mInitialized = false;
    private List<TextToSpeechReady> mReadyListeners = new LinkedList<TextToSpeechReady>();

    public TextToSpeechManager(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns a new Android implementation on every call, so each caller gets a separate manager
     * with its own listener list.
     */
    static public ITextToSpeech getManager(Context context){
        return  new TextToSpeechManagerImpl(context);
    }

    @Override
    public void ready(TextToSpeechReady readyListener) {
        synchronized (mReadyListeners) {
            if (!mInitialized) {
                mReadyListeners.add(readyListener);
                return;
            }
        }
        readyListener.ready(this);
    }

    protected void triggerReady(){
        List<TextToSpeechReady> listeners;
        synchronized (mReadyListeners) {
            mInitialized = true;
            listeners = new LinkedList<TextToSpeechReady>(mReadyListeners);
        }
        for (TextToSpeechReady ready:listeners){
            if(ready != null){
                ready.ready(this);
            }
        }
    }
}
