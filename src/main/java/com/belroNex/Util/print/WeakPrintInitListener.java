/*
 * Base class for init callbacks that reach their owner only through a weak reference, plus one
 * optional data object. A pending callback therefore does not keep its owner reachable.
 */
package com.belroNex.Util.print;

import java.lang.ref.WeakReference;

public abstract class WeakPrintInitListener<P> implements IPrintInitListener {
    protected WeakReference<P> mParent;
    protected Object mData;

    /*
     * Add a weak reference to the parent object to prevent memory leak.
	 */
    public WeakPrintInitListener(P parent) {
        mParent = new WeakReference<P>(parent);
    }

    public WeakPrintInitListener(P parent, Object data) {
        this(parent);
        mData = data;
    }

    @Override
    protected void finalize() throws Throwable {
        clear();
        super.finalize();
    }

    /**
     * Drops both references and sets mParent to null, so a subclass must not call mParent.get()
     * after clear() or finalization.
     */
    public void clear() {
        if (mParent != null)
            mParent.clear();
        mParent = null;
        mData = null;
    }
}
