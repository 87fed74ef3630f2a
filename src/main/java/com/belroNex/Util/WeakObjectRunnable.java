/*
 * Abstract ObjectRunnable base that holds its parent only through a WeakReference, so this object
 * never keeps the parent reachable, plus an optional data payload; clear() releases both.
 */
package com.belroNex.Util;

import java.lang.ref.WeakReference;

public abstract class WeakObjectRunnable<P,T> implements ObjectRunnable<T>
{
	protected WeakReference<P> mParent;
	protected Object mData;
	
	public WeakObjectRunnable(P parent) {
		mParent = new WeakReference<P>( parent );
	}
	
	public WeakObjectRunnable(P parent, Object data) {
		this( parent );
		mData = data;
	}
	
	@Override
	protected void finalize() throws Throwable {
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
