/*
 * A PubNub callback that holds its owner through a weak reference, so a pending request does not
 * keep that owner alive. It can also carry one optional data object, held strongly.
 */
package com.belroNex.Net.pubnub;

import com.pubnub.api.Callback;

import java.lang.ref.WeakReference;

public class WeakCallback<P> extends Callback {

	WeakReference<P> mParent;
	Object mData;
	
	public WeakCallback(P parent) {
		mParent = new WeakReference<P>(parent);
	}
	
	public WeakCallback(P parent, Object data) {
		mParent = new WeakReference<P>(parent);
		mData=data;
	}

	public Object Data(){
		return mData;
	}
	
	/**
	 * Returns null once the owner has been garbage collected.
	 */
	public P Parent(){
		return mParent.get();
	}
}
