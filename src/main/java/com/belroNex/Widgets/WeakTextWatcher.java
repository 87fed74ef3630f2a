package com.belroNex.Widgets;

import android.text.TextWatcher;

import java.lang.ref.WeakReference;

/**
 * A listener class to prevent memory leaks using weak references
 *
 * @param <V> type of the view the listener is assigned to
 */
public abstract class WeakTextWatcher<V> implements TextWatcher {
    /**
     * The view is held weakly so this watcher does not keep it alive. Subclasses must handle a
     * null result from View().
     */
    protected WeakReference<V> mView;
    protected Object mData;
    public WeakTextWatcher (V view){
        mView = new WeakReference<V>(view);
    }

    public WeakTextWatcher(V view, Object data){
        mView = new WeakReference<V>(view);
        mData = data;
    }
    @Override
    protected void finalize() throws Throwable {
        clear();
        super.finalize();
    }

    /**
     * Drops only the view reference. mData stays held.
     */
    public void clear(){
        if (mView != null)
            mView.clear();
        mView = null;
    }

    /**
     * Get the view of type V
     * @return the View object
     */
    public V View(){
        // Returns null after clear() or once the view has been collected.
        if (mView == null)
            return null;
        return mView.get();
    }
}
