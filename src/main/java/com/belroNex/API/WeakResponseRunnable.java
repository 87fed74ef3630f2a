/*
 * Response callback that holds its parent only through a weak reference, so a pending callback
 * does not keep the parent reachable.
 */
package com.belroNex.API;

import java.lang.ref.WeakReference;

public abstract class WeakResponseRunnable<R, P> implements ResponseRunnable<R> {
	protected WeakReference<P> mParent;
	protected Object mData;
	
	public WeakResponseRunnable(P pParent){
		mParent = new WeakReference<P>(pParent);
	}
	
	public WeakResponseRunnable(P pParent, Object pData) {
		this(pParent);
		mData = pData;
	}
	
	@Override
	protected void finalize() throws Throwable {
		this.clear();
		super.finalize();
	}
	
	/**
	 * After clear, mParent is null, so subclasses must null-check it before use.
	 */
	public void clear() {
		if (mParent != null) mParent.clear();
		mParent = null;	
		mData = null;
	}
}
