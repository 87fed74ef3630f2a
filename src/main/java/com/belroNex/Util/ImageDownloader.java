package com.belroNex.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads each image on its own background thread and hands the bitmap to its runnable on the
 * main thread.
 */
public class ImageDownloader {
	private static final String TAG = ImageDownloader.class.getSimpleName();

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public void download(final String url, final ImageDownloaderRunnable runnable) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = downloadBitmap(url);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (runnable != null)
							runnable.ready(bitmap);
					}
				});
			}
		}).start();
	}

	private static Bitmap downloadBitmap(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "Error downloading " + url, e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
