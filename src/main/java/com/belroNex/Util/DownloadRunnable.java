/*
 * Holds its parent through a weak reference, so a pending download does not keep it alive, and
 * declares ready(file) for the finished file; finalization clears both references.
 */
package com.belroNex.Util;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class DownloadRunnable {

	public WeakReference<Object> mData;
	private WeakReference<Object> mTask;

	public DownloadRunnable(Object parent){
		mData = new WeakReference<Object>(parent);
	}
    
    public abstract void ready(File file); 
    
    
    @Override
    protected void finalize() throws Throwable {
        if(mTask != null)
            mTask.clear();
        mTask = null;
        
        if(mData != null)
            mData.clear();
        mData = null;
        super.finalize();
    }
}
