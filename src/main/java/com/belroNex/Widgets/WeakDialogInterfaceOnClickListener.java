package com.belroNex.Widgets;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;

/**
 * A listener class to prevent memory leaks using weak references
 *
 * @param <V> type of the view the listener is assigned to
 */
public abstract class WeakDialogInterfaceOnClickListener<V> implements DialogInterface.OnClickListener {
    /**
     * The view is held weakly so this listener does not keep it alive. Subclasses must handle a
     * null result from View().
     */
    protected WeakReference<V> mView;
    /**
     * mData is held strongly until clear().
     */
    protected Object mData;

    public WeakDialogInterfaceOnClickListener(V view){
        mView = new WeakReference<V>(view);
    }

    public WeakDialogInterfaceOnClickListener(V view, Object data){
        this(view);
        mData = data;
    }

    @Override
    protected void finalize() throws Throwable {
        // clear() also runs on finalization. It can safely run twice.
        clear();
        super.finalize();
    }

    public void clear(){
        if (mView != null)
            mView.clear();
        mView = null;
        mData = null;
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
