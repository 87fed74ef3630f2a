/*
 * Base for connection-service listeners that hold their owner only through a weak reference, plus
 * an optional data object. finalize() and clear() drop both.
 */
package com.belroNex.Util.Devices.Connection;

import java.lang.ref.WeakReference;

public abstract class WeakConnectionServiceListener<P> implements IConnectionServiceListener{
	protected WeakReference<P> mParent;
	protected Object mData;
	
	public WeakConnectionServiceListener(P parent, Object data)	{
		this(parent);
		mData = data;
	}
	
	public WeakConnectionServiceListener(P parent) {
		mParent = new WeakReference<P>(parent);
	}
	
	
	protected void finalize() throws Throwable{
		clear();
		super.finalize();
	}
	
	public void clear(){
		if (mParent!=null) mParent.clear();
		mParent = null;
		mData = null;		
	}
}
