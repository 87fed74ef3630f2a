/*
 * Base for a callback that receives a zone, area and eta through run while holding its parent only
 * weakly. Subclasses must handle mParent.get() returning null once the parent has been collected.
 */
package com.belroNex.View.Data;

import com.belroNex.API.Entities.Area;
import com.belroNex.API.Entities.Zone;

import java.lang.ref.WeakReference;

public abstract class DestionationUpdate<P> {

	protected WeakReference<P> mParent;
	
	public DestionationUpdate(P parentView) {
		mParent = new WeakReference<P>(parentView);
	}
	
	public abstract void run(Zone zone, Area area, int eta); 

	private void clear() {
		if (mParent != null) {
			mParent.clear();
		}
		mParent = null;
	}
	
	@Override
	protected void finalize() throws Throwable {
		clear();
		super.finalize();
	}
}
