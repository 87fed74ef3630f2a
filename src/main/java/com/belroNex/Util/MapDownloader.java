/*
 * Downloads a queue of map files over HTTP on one background thread into an osmdroid folder on
 * external storage, and reports progress to registered listeners. Callers queue URLs with addUrl,
 * bind the activity with initialize, which also registers a connectivity receiver, and then call
 * start. The worker in downloadProc always takes the head of the queue and writes it to a .part
 * file. On success it renames that file and removes the URL from the queue. When ClientConfig asks
 * for WiFi-only downloading and there is no WiFi, start and the worker stop with an error, and a
 * later connectivity broadcast restarts them through connReceiver. The sizes, mError and the flags
 * are shared between the worker and callers, and updateProgress packs them into
 * MapDownloaderProgress snapshots.
 */
package com.belroNex.Util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.acra.ACRA;

public class MapDownloader
{
	/**
	 * Created lazily by getInstance; stop sets it back to null, so the next getInstance builds a
	 * fresh downloader.
	 */
	private static MapDownloader mInstance;

	public static MapDownloader getInstance()
	{
		if (mInstance == null)
			mInstance = new MapDownloader();

		return mInstance;
	}

	/**
	 * Held weakly so the downloader does not keep the activity alive; Service() returns null once
	 * the activity is collected or after stopApplication.
	 */
	private WeakReference<belroNexActivity> mService;

	public belroNexActivity Service()
	{
		if (mService == null)
			return null;

		return mService.get();
	}

	// /////////////////////////////////////////////////////////////////
	// Downloading map files
	// /////////////////////////////////////////////////////////////////

	private Vector<URL> mURLList = new Vector<URL>();
	/**
	 * Guarded by mLsitenersSync in add, remove and updateProgress, because the worker thread
	 * notifies listeners while other threads may change the list.
	 */
	private List<MapDownloaderListener> mListeners = new LinkedList<MapDownloaderListener>();
	/**
	 * Queue length when start was last called; it is reported as FilesCount and reset to zero when
	 * the worker finishes.
	 */
	private int mTotalFiles = 0;
	private long mTotalSize = 0;
	private long mDownloadedSize = 0;
	/**
	 * Volatile because cancelDownload clears it from another thread, and the worker polls it after
	 * each buffer it writes.
	 */
	private volatile boolean mDownloading;
	/**
	 * Set by the worker when the folder already holds another file with the same name prefix as
	 * the file being fetched.
	 */
	private boolean mCanCancelDownloading;
	private String mError;
	/**
	 * True while a worker thread exists; start and connReceiver check it before they spawn a
	 * worker.
	 */
	private volatile boolean mThreadStarted;
	private final ReentrantLock mLsitenersSync = new ReentrantLock();
	private BroadcastReceiver mConnReceiver;

	public MapDownloader()
	{
		mConnReceiver = new MapBroadcastReceiver(this);
	}

	/**
	 * Must be called before start, because start and downloadProc call Service().getString for
	 * their error messages.
	 */
	public void initialize(belroNexActivity service)
	{
		mService = new WeakReference<belroNexActivity>(service);

		// Listen for connectivity changes
		if (service != null)
			service.registerReceiver(mConnReceiver, new  IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void stopApplication()
	{
		if (Service() != null && mConnReceiver != null)
			Service().unregisterReceiver(mConnReceiver);

		mConnReceiver = null;

		if (mService != null)
			mService.clear();
		mService = null;
	}

	public void addActionListener(MapDownloaderListener listener)
	{
		mLsitenersSync.lock();
		try
		{
			mListeners.add(listener);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			mLsitenersSync.unlock();
		}
	}

	public void removeActionListner(MapDownloaderListener listener)
	{
		mLsitenersSync.lock();
		try
		{
			mListeners.remove(listener);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			mLsitenersSync.unlock();
		}
	}

	/**
	 * Only clears the flag. The worker sees it after its next write, deletes the partial file,
	 * empties the whole queue and ends.
	 */
	public void cancelDownload()
	{
		mDownloading = false;
	}

	private static boolean getSdCardAvailable()
	{
		// The literal is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private static void closeQuietly(Closeable stream)
	{
		if (stream == null)
			return;
		try
		{
			stream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns false and queues nothing when the string is not a valid URL; a queued URL is fetched
	 * only after the next start.
	 */
	public boolean addUrl(String url)
	{
		try
		{
			mURLList.add(new URL(url));
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Counts CONNECTING as well as CONNECTED as WiFi; returns false when there is no activity.
	 */
	public boolean isUsingWiFi()
	{
		if (Service() == null)
			return false;
		
		final ConnectivityManager connMgrNew = (ConnectivityManager)Service().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifi = connMgrNew.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi != null && (wifi.getState() == NetworkInfo.State.CONNECTED
			|| wifi.getState() == NetworkInfo.State.CONNECTING))
			return true;

		return false;
	}

	/**
	 * Runs on every connectivity broadcast. It resumes only in WiFi-only mode, once WiFi is up and
	 * no worker is running, for example after the worker gave up for lack of WiFi.
	 */
	public void connReceiver()
	{
		if (ClientConfig.getInstance().getDownloadMapWiFiOnly() && isUsingWiFi() && !mThreadStarted)
			start();
	}

	static class MapBroadcastReceiver extends BroadcastReceiver
	{
		WeakReference<MapDownloader> mParent;
		public MapBroadcastReceiver(MapDownloader parent)
		{
			mParent = new WeakReference<MapDownloader>(parent);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			mParent.get().connReceiver();
		}

		@Override
		protected void finalize() throws Throwable
		{
			if (mParent != null)
				mParent.clear();
			mParent = null;
			super.finalize();
		}
	}

	/**
	 * In WiFi-only mode without WiFi, no thread is spawned. If a queued file is still missing on
	 * disk, the download is marked active with the WiFi error and listeners are notified.
	 * Otherwise a worker is spawned only when the queue is non-empty and no worker exists yet.
	 */
	public void start()
	{
		// Counted before the early return, so progress shows the queued total even while waiting
		// for WiFi.
		mTotalFiles = mURLList.size();
		
		if (ClientConfig.getInstance().getDownloadMapWiFiOnly() && !isUsingWiFi())
		{
			if (needsDownloads())
			{
				mDownloading = true;
				mCanCancelDownloading = false;
				mError = Service().getString(R.string.map_downloader_wifi_error);
				updateProgress();
			}

			return;
		}

		mDownloading = true;
		mCanCancelDownloading = false;
		
		if (mURLList != null && mURLList.size() > 0 && !mThreadStarted)
		{
			// Start thread
			mThreadStarted = true;
			Thread thread = new Thread(new MapDownloadRunnable(this));
			thread.start();
		}		
	}

	static class MapDownloadRunnable implements Runnable
	{
		WeakReference<MapDownloader> mParent;
		public MapDownloadRunnable(MapDownloader parent)
		{
			mParent = new WeakReference<MapDownloader>(parent);
		}			
		public void run()
		{
			mParent.get().downloadProc();
		}
		
		@Override
		protected void finalize() throws Throwable
		{
			if (mParent != null)
				mParent.clear();
			mParent = null;
			super.finalize();
		}
	}

	/**
	 * The lint suppression covers getAvailableBytes, which is only called behind the SDK version
	 * check below.
	 */
	@SuppressLint("NewApi")
	private void downloadProc()
	{	
		mThreadStarted = true;
		// Each URL gets three attempts: after failures retry goes 2, 1, 0, then the URL is dropped
		// and the counter is reset for the next URL.
		int retry = 3;
			
		do
		{
			mError = "";

			// Nothing left to download
			if (mURLList == null || mURLList.size() == 0)
				continue;

			URL u = mURLList.firstElement();
			
			// Get location
			File fn = getLocation(u.getFile());
			
			// fn is null when the file already exists or storage is unusable; then nothing is
			// fetched, error stays false, and the URL is removed as done.
			boolean error = false;

			if (fn != null)
			{
				Exception err = null;
				File tempFile = null;
				String mapPrefix = null;
				FileOutputStream fos = null;
				InputStream is = null;
				HttpURLConnection c = null;
				
				try
				{							
					// The map prefix is the name before the last underscore; for example
					// city_2.map gives city. Since startsWith is used, a file such as city2_1.map
					// also matches. s > 0 means a name without an underscore, or with one only at
					// the start, gives no prefix.
					int s = fn.getName().lastIndexOf("_");
					if (s > 0)
					{
						mapPrefix = fn.getName().substring(0, s);
				
						System.out.println(fn.getParent());
						if (fn.getParentFile() != null)
						{
							for (File f : fn.getParentFile().listFiles()) 
							{
								if (f.getName().startsWith(mapPrefix) && !f.getName().equals(fn.getName()))
								{
									mCanCancelDownloading = true;
									break;
								}
							}
						}
					}
					
					// Data is written to a .part file, so the final name exists only when a
					// download is complete and getLocation keeps reporting the file as needed
					// until then; delete plus createNewFile start the .part file empty.
					tempFile = new File(fn.getAbsolutePath() + ".part");
					// Prepare temp file for downloading					
					tempFile.delete();
					tempFile.createNewFile();
					
					fos = new FileOutputStream(tempFile);
					c = (HttpURLConnection) u.openConnection();
					// Both timeouts are in milliseconds: 90000 ms is 90 seconds to connect and 90
					// seconds for each read.
					c.setConnectTimeout(90000);
					c.setReadTimeout(90000);
					is = c.getInputStream();
					// This is -1 when the server sends no length; then neither the space check nor
					// the short-download check can trip.
					mTotalSize = c.getContentLength();

					// Check if there is enough space for download
					StatFs stats = new StatFs (tempFile.getPath());
					long freeSize = 0;
					// Older APIs lack getAvailableBytes, so free space is available blocks times
					// block size, multiplied as longs.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
					{
						long freeBlocks = stats.getAvailableBlocks();
						long size = stats.getBlockSize();
						freeSize = freeBlocks * size;
					}
					else
					{
						freeSize = stats.getAvailableBytes();
					}
					

					if (mTotalSize > freeSize)
					{
						mError = Service().getString(R.string.map_downloader_error_space);
						error = true;
					}
					else
					{

						// Reset for each file, so byte progress is per file while FilesLeft tracks
						// the queue.
						mDownloadedSize = 0;
						
						// 4096 × 63 = 258048 bytes; each successful read triggers one
						// updateProgress.
						byte[] buffer = new byte[4096 * 63];
						while (true)
						{
							int len = is.read(buffer);
							if (len <= 0)
								break;
							fos.write(buffer, 0, len);
							mDownloadedSize += len;

							// The check comes after the write, so the bytes just read are counted,
							// and a cancel exits without a further notification.
							if (!mDownloading)
								break;

							updateProgress();
						}
	
						// Closed before the size check and the rename; the finally block calls
						// close again through closeQuietly, which has no effect on a closed
						// stream.
						fos.close();
						is.close();
						
						// Check for downloaded size
						if (!mDownloading || mTotalSize > mDownloadedSize)
						{
							// Delete temp file and report unexpected error
							fn.delete();
							if (tempFile != null)
								tempFile.delete();
							// Example: 1000 bytes announced and 900 received gives 1000 > 900, so
							// both files are deleted and the attempt counts as a failure;
							// listeners hear of it only if the download was not cancelled.
							mError = Service().getString(R.string.map_downloader_error_unexpected);;
							
							if (mDownloading)
								updateProgress();

							error = true;
						}
						else
						{
							// Rename temp file into sd card location
							tempFile.renameTo(fn);
							
							// Remove all older parts of same map
							if (mapPrefix != null && fn.getParentFile() != null)
							{
								// Once the new file is in place, every other file in the folder
								// with the same prefix is deleted.
								for (File f : fn.getParentFile().listFiles()) 
								{
								    if (f.getName().startsWith(mapPrefix) && !f.getName().equals(fn.getName()))
								    	f.delete();
								}
							}				
						}
					}
				}
				catch (Exception e)						
				{
					// Clean up
					fn.delete();
					if (tempFile != null)
						tempFile.delete();
					
					// Sizes are reset, so listeners see zero progress together with the generic
					// error message.
					mTotalSize = 0;
					mDownloadedSize = 0;
					
					mError = "Error downloading map file.";

					if (mDownloading)
						updateProgress();

					err = e;
				}
				finally
				{
					closeQuietly(fos);
					closeQuietly(is);
					if (c != null)
						c.disconnect();
					if (err != null)
					{
						err.printStackTrace();
						// Reported through ACRA only after the streams and the connection have
						// been released.
						ACRA.getErrorReporter().handleException(err);
						error = true;
					}
				}							
			}
			
			// A cancel empties the whole queue and clears the error, so the final report shows no
			// error.
			if (!mDownloading)
			{
				if (mURLList != null)
					mURLList.clear();
				mError = "";
				break;
			}

			if (error)
			{
				retry--;

				try
				{
					// The configured timeout is in seconds; for example 10 becomes 10000 ms.
					Thread.sleep(ClientConfig.getInstance().getDownloadMapTimeout() * 1000);

					ClientConfig cfg = ClientConfig.getInstance(); 
					if (cfg != null && cfg.getDownloadMapWiFiOnly() && !isUsingWiFi())
					{
						// A fixed English message is used when the activity is gone.
						belroNexActivity service = Service();
						if (service == null)
							mError = "Map downloading requires WiFi connectivity.";
						else
							mError = service.getString(R.string.map_downloader_wifi_error);
						
						updateProgress();

						// Allow the connectivity receiver to restart the download
						mThreadStarted = false;
						// Returns without the final reset, so mDownloading stays true and the
						// failed URL stays queued for the restart.
						return;
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				if (retry == 0)
				{
					if (mURLList != null)
						mURLList.removeElement(u);

					retry = 3;
				}
			}
			else
			{
				if (mURLList != null)
					mURLList.removeElement(u);

				retry = 3;
			}
		}
		while (mURLList != null && mURLList.size() > 0);
		
		// The queue is empty on every path that reaches here, so the final report carries
		// FilesLeft 0 and zero sizes, which tells listeners the run is over.
		mThreadStarted = false;
		mDownloading = false;
		mCanCancelDownloading = false;
		mDownloadedSize = 0;
		mTotalSize = 0;
		mTotalFiles = 0;
		
		updateProgress();
	}
	
	/**
	 * True when at least one queued file is missing from storage, because getLocation returns null
	 * for files that already exist.
	 */
	private boolean needsDownloads()
	{
		for (URL u : mURLList)
		{
			File fn = MapDownloader.getLocation(u.getFile());
			if (fn != null)
				return true;
		}

		return false;
	}

	// /////////////////////////////////////////////////////////////////
	// Cleanup
	// /////////////////////////////////////////////////////////////////

	public void stop()
	{
		// Also drops the singleton, the queue and the listeners, so after stop callers must take a
		// new instance from getInstance.
		stopApplication();
		
		if (mListeners != null)
			mListeners.clear();
		mListeners = null;

		mInstance = null;
		
		if (mURLList != null)
			mURLList.clear();
		mURLList = null;

		mDownloading = false;
		mCanCancelDownloading = false;
	}

	// /////////////////////////////////////////////////////////////////
	// getters
	// /////////////////////////////////////////////////////////////////

	public long getDownloadedSize()
	{
		return mDownloadedSize;
	}

	public long getTotalSize()
	{
		return mTotalSize;
	}

	public int getFilesCount()
	{
		return mTotalFiles;
	}

	public int getFilesLeft()
	{
		// Live queue length, which includes the file currently being downloaded.
		return mURLList.size();
	}

	public boolean isDownloading()
	{
		return mDownloading;
	}

	public boolean canCancelDownloading()
	{
		return mCanCancelDownloading;
	}

	/**
	 * Builds one snapshot and passes it to each listener on the calling thread, usually the
	 * worker, while holding the listener lock. A listener that throws ends the notifications for
	 * the remaining listeners on that update.
	 */
	protected void updateProgress()
	{
		if (mLsitenersSync == null)
			return;
		
		mLsitenersSync.lock();

		try
		{
			MapDownloaderProgress progress = new MapDownloaderProgress(mTotalSize, mDownloadedSize, mTotalFiles, mURLList.size(), mError);

			for (MapDownloaderListener listener : mListeners)
				if (listener != null)
					listener.run(progress);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			mLsitenersSync.unlock();
		}
	}

	// /////////////////////////////////////////////////////////////////
	// Sdcard location
	// /////////////////////////////////////////////////////////////////

	// Returns the map file in the osmdroid folder on the SD card (or a public location)
	// if it already exists, otherwise null.
	public static File getActualLocation(String download)
	{
		// Only the last path segment is kept; for example /maps/city_2.map becomes city_2.map.
		int slashPos = download.lastIndexOf('/');
		if (slashPos > 0)
			download = download.substring(slashPos + 1);

		File sdDir = MapDownloader.getExternalCard();
		if (! MapDownloader.getSdCardAvailable())
		{
			// Without mounted primary storage, the fixed /mnt/emmc path is used instead.
			sdDir = new File("/mnt/emmc");
		}

		if (!sdDir.isDirectory())
		{
			Log.e("belroNex Driver Application", "The application can access sd card or a public location!");
			return null;
		}

		File cacheDir = new File(sdDir, "osmdroid/");
		// Creates the osmdroid folder if it is missing, so even a lookup has this side effect.
		cacheDir.mkdirs();
		if (!cacheDir.canWrite())
		{
			Log.e("belroNex Driver Application", "The application can write to sd card!");
			return null;
		}

		try
		{
			File fl = new File(cacheDir, download);
			if (fl.exists())
				return fl;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}


	// Returns where the map file should be saved in the osmdroid folder on the SD card
	// (or a public location), or null if it already exists or the folder can't be used.
	public static File getLocation(String download)
	{
		// downloadProc and needsDownloads rely on a null result to mean there is nothing to fetch.
		int slashPos = download.lastIndexOf('/');
		if (slashPos > 0)
			download = download.substring(slashPos + 1);

		File sdDir = MapDownloader.getExternalCard();
		if (! MapDownloader.getSdCardAvailable())
		{
			sdDir = new File("/mnt/emmc");
		}

		if (!sdDir.isDirectory())
		{
			Log.e("belroNex Driver Application", "The application can access sd card or a public location!");
			return null;
		}

		File cacheDir = new File(sdDir, "osmdroid/");
		cacheDir.mkdirs();
		if (!cacheDir.canWrite())
		{
			Log.e("belroNex Driver Application", "The application can write to sd card!");
			return null;
		}

		try
		{
			File fl = new File(cacheDir, download);
			if (!fl.exists())
				return fl;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	private static File getExternalCard()
	{
		// Prefers the externalSdCard entry, then the sdCard entry, then the platform's primary
		// external storage directory.
		Map<String, File> storages = ExternalStorage.getAllStorageLocations();	
		if (storages.containsKey("externalSdCard"))
			return storages.get("externalSdCard");
		
		if (storages.containsKey("sdCard"))
			return storages.get("sdCard");

		return Environment.getExternalStorageDirectory();		
	}

	public String getError()
	{
		return mError;
	}
}
