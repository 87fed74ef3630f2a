package com.belroNex.Util;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

/**
 * Told when an ImageDownloader download ends. Keeps its parent only weakly, so a pending download
 * does not keep the parent alive.
 */
public abstract class ImageDownloaderRunnable {

	public WeakReference<Object> mData;

	public ImageDownloaderRunnable(Object parent) {
		mData = new WeakReference<Object>(parent);
	}

	/**
	 * Runs on the main thread; the bitmap is null when the download or the decoding failed.
	 */
	public abstract void ready(Bitmap bitmap);

	@Override
	protected void finalize() throws Throwable {
		if (mData != null)
			mData.clear();
		mData = null;
		super.finalize();
	}
}
