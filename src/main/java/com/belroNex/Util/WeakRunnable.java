/*
 * Runnable base holding its parent weakly plus optional data; clear(), also run from finalize,
 * empties the reference and then nulls both fields, so code reading mParent afterwards finds null.
 */
package com.belroNex.Util;

import java.lang.ref.WeakReference;

public abstract class WeakRunnable<P> implements Runnable
{
	protected WeakReference<P> mParent;
	protected Object mData;
	
	public WeakRunnable(P parent) {
		mParent = new WeakReference<P>( parent );
	}
	
	public WeakRunnable(P parent, Object data) {
		this( parent );
		mData = data;
	}
	
	@Override
	protected void finalize() throws Throwable {
		clear();
		super.finalize();
	}
	
	public void clear() {
		if (mParent != null) {
			mParent.clear();
		}
		
		mParent = null;
		mData = null;
	}
}
