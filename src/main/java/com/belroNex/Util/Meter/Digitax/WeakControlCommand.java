/*
 * Base for control callbacks that reach their owner through a WeakReference, so a pending callback
 * doesn't keep the owner reachable; after clear(), mParent itself is null.
 */
package com.belroNex.Util.Meter.Digitax;

import java.lang.ref.WeakReference;

public abstract class WeakControlCommand<P> implements IControlCommand {

    protected WeakReference<P> mParent;
    protected Object mData;

    public WeakControlCommand(P parent) {
        mParent = new WeakReference<P>(parent);
    }

    public WeakControlCommand(P parent, Object data) {
        this(parent);
        mData = data;
    }

    @Override
    protected void finalize() throws Throwable {
        clear();
        super.finalize();
    }

    public void clear() {
        if(mParent!=null)
            mParent.clear();

        mParent = null;
        mData = null;
    }
}
