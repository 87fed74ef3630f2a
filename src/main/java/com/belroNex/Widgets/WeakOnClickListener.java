package com.belroNex.Widgets;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A listener class to prevent memory leaks using weak references
 *
 * @param <V> type of the view the listener is assigned to
 */
public abstract class WeakOnClickListener<V> implements View.OnClickListener{
    /**
     * The view is held weakly so this listener does not keep it alive. Subclasses must handle a
     * null result from View().
     */
    protected WeakReference<V> mView;
    /**
     * mData is final, so clear() never releases it.
     */
    private final Object mData;

    public WeakOnClickListener(V view){
        this(view, null);
    }

    public WeakOnClickListener(V view,Object data){
        mView = new WeakReference<V>(view);
        mData = data;
    }

    @Override
    protected void finalize() throws Throwable {
        clear();
        super.finalize();
    }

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

    public Object getData(){
        return mData;
    }
}
