/*
 * Base for distance-provider listeners that hold their owner only weakly, plus optional data.
 * clear drops both and also runs at finalization, so subclasses must expect mParent to be null.
 */
package com.belroNex.Util;

import java.lang.ref.WeakReference;

public abstract class WeakDistanceProviderListener<P> implements IDistanceProviderListener
{
    protected WeakReference<P> mParent;
    
    protected Object mData;
    
    public WeakDistanceProviderListener(P parent)
    {
        mParent = new WeakReference<P>(parent);
    }

    public WeakDistanceProviderListener(P parent, Object data)
    {
        this(parent);
        
        mData = data;
    }

    @Override
    protected void finalize() throws Throwable
    {
        clear();
        super.finalize();
    }
    
    public void clear()
    {
        if (mParent != null)
            mParent.clear();

        mParent = null;
        mData = null;
    }
}
