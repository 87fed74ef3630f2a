/*
 * Holds the activity through a weak reference so helpers can reach it via Service() without
 * keeping it alive; after onDestroy, Service() returns null.
 */
package com.belroNex.Views;

import com.belroNex.Driver.belroNexActivity;

import java.lang.ref.WeakReference;

class UseCase {
	
	protected WeakReference<belroNexActivity> mService;
	
	public UseCase(final belroNexActivity context) {
		mService = new WeakReference<belroNexActivity>(context);
	}
	
	public belroNexActivity Service() {
		return mService == null ? null : mService.get();
	}

	public void onDestroy() {
		if (mService!=null)
			mService.clear();
		mService = null;
	}
}
