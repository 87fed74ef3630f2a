package com.belroNex.Widgets;

import android.widget.AbsListView;

import java.lang.ref.WeakReference;

/**
 * A listener class to prevent memory leaks using weak references
 *
 * @param <V> type of the view the listener is assigned to
 */
public abstract class WeakOnScrollListener<V> implements AbsListView.OnScrollListener {
    /**
     * The view is held weakly so this listener does not keep it alive. Subclasses must handle a
     * null result from View().
     */
    protected WeakReference<V> mView;

    public WeakOnScrollListener(V view){
        mView = new WeakReference<V>(view);
    }

    @Override
    protected void finalize() throws Throwable {
        clear();
        super.finalize();
    }

    /**
     * This is private, so the reference is dropped only on finalization.
     */
    private void clear(){
        if (mView != null)
            mView.clear();
        mView = null;
    }

    /**
     * Get the view of type V
     * @return the View object
     */
    public V View(){
        // Returns null once the view has been collected.
        if (mView == null)
            return null;
        return mView.get();
    }
}
