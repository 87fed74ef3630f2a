package com.belroNex.Util;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files into a folder of the app's files and keeps them there: a URL already downloaded
 * is handed back from the folder without a new download. Downloads run one at a time on a
 * background thread; each runnable is told on the main thread.
 */
public class Downloader {
	private static final String TAG = Downloader.class.getSimpleName();

	private final ContextWrapper mContext;
	private final File mFolder;
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mMainHandler;

	/**
	 * folder is the name of the folder under the app's files, for example "psa".
	 */
	public Downloader(ContextWrapper context, String folder) {
		mContext = context;
		mFolder = new File(context.getFilesDir(), folder);
		mMainHandler = new Handler(context.getMainLooper());
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * The runnable gets the file, or null when the download failed.
	 */
	public void download(final String url, final DownloadRunnable runnable) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final File file = getFile(url);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (runnable != null)
							runnable.ready(file);
					}
				});
			}
		});
	}

	/**
	 * Deletes the files of every URL not in the given list.
	 */
	public void clear(final List<String> urls) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Set<String> keep = new HashSet<String>();
				if (urls != null)
					for (String url : urls)
						keep.add(fileName(url));
				File[] files = mFolder.listFiles();
				if (files == null)
					return;
				for (File file : files)
					if (!keep.contains(file.getName()))
						file.delete();
			}
		});
	}

	private File getFile(String url) {
		if (url == null)
			return null;
		File file = new File(mFolder, fileName(url));
		if (file.exists())
			return file;
		mFolder.mkdirs();
		File part = new File(mFolder, file.getName() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
			} finally {
				out.close();
				in.close();
			}
			// The file appears only once complete, so a broken download is never handed back.
			return part.renameTo(file) ? file : null;
		} catch (Exception e) {
			Log.w(TAG, "Error downloading " + url, e);
			part.delete();
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * The SHA-1 of the URL, in hex, plus the extension of its last part, so the file keeps its type.
	 */
	private static String fileName(String url) {
		String extension = "";
		String path = url;
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		if (dot > slash && dot < path.length() - 1)
			extension = path.substring(dot);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
			StringBuilder name = new StringBuilder();
			for (byte b : digest)
				name.append(String.format("%02x", b));
			return name.append(extension).toString();
		} catch (Exception e) {
			return Integer.toHexString(url.hashCode()) + extension;
		}
	}
}
