/*
 * Shows the progress of a map download. show paints the downloader's current totals, stores a
 * completion callback and registers a listener. Each listener event is posted to the UI thread,
 * where it either refreshes the progress bar, percentage label and error text or, once the
 * progress reports zero files, runs the stored callback a single time. The listener holds this
 * view only through a weak reference. stop unregisters the listener and drops the callback, and
 * onDestroy also cuts the listener's link to the view.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.MapDownloaderListener;
import com.belroNex.Util.MapDownloaderProgress;
import com.belroNex.Widgets.WeakOnClickListener;

import java.lang.ref.WeakReference;

public class MapDownloadView extends belroNexBaseView {

	private TextView mFileProgressLabel;
	private ProgressBar mFileProgress;
	private TextView mErrorLabel;
	private Button mCancelButton;
	private Button mBackButton;
	private Runnable mCallback;
	
	public MapDownloadView(Context context, belroNexActivity service) {
		super(context, service);
	}

	@Override
	public void onInitialize() {
		setContentView(R.layout.map_download);
		mFileProgressLabel = (TextView) findView(R.id.map_download_file_progress_label);
		mFileProgress = (ProgressBar) findView(R.id.map_download_file_progress);
		mErrorLabel = (TextView) findView(R.id.map_download_file_progress_last_error);
		mBackButton = (Button) findView(R.id.map_download_back_button);
		mBackButton.setOnClickListener(new WeakOnClickListener<MapDownloadView>(this) {
			@Override
			public void onClick(View v) {
				View().onBackPressed();
			}
		});
		mCancelButton = (Button) findView(R.id.map_download_cancel_button);
		// Cancel tells the downloader to stop before leaving the screen, so the downloader is not
		// left running in the background.
		mCancelButton.setOnClickListener(new WeakOnClickListener<MapDownloadView>(this) {
			@Override
			public void onClick(View v) {
				View().Service().MapDownloader().cancelDownload();
				View().onBackPressed();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void stop() {
		// Unregistering before super.stop means no more progress events reach a stopped view, and
		// clearing the callback means it cannot fire afterwards.
		Service().MapDownloader().removeActionListner(mUpdater);
		mCallback = null;
		super.stop();
	}
	
	private void updateProgress(MapDownloaderProgress progress) {
		// A progress with zero files counts as finished. The callback is nulled after it runs, so
		// later zero-file events do not run it again.
		if (progress.FilesCount == 0) {
			if (mCallback != null) {
				mCallback.run();
				mCallback = null;
			}
		} else {
			updateProgress(progress.TotalSize, progress.DownloadedSize, progress.FilesCount, progress.FilesLeft, progress.Error);
		}
	}

	private void updateProgress(long totalSize, long downloadedSize, int totalCount, int filesLeft, String lastError) {
		// Sizes are cast because ProgressBar works with int values. The bar's max is reset on
		// every update, so a changing total is followed.
		mFileProgress.setMax((int) totalSize);
		mFileProgress.setProgress((int) downloadedSize);
		// The percentage is computed in double, so 512 of 2048 bytes gives 25.0. A zero total
		// would give NaN or infinity, so 0 is shown instead.
		if (totalSize != 0)
			mFileProgressLabel.setText(String.format(Service().getString(R.string.map_download_file_progress), ((double)downloadedSize * 100) / totalSize));
		else 
			mFileProgressLabel.setText(String.format(Service().getString(R.string.map_download_file_progress), 0d));
		// Whether cancelling is allowed is asked of the downloader on every update, so the button
		// follows its current state.
		mCancelButton.setEnabled(Service().MapDownloader().canCancelDownloading() );
		// A null error becomes empty text, which also clears an error shown by an earlier update.
		if (lastError == null)
			lastError = "";
		mErrorLabel.setText(lastError);
	}

	/**
	 * The listener is registered with the downloader and keeps only a weak reference, so being
	 * registered does not keep the view alive.
	 */
	static class MapDownloaderRunnable implements MapDownloaderListener {
		
		WeakReference<MapDownloadView> mParent;
		
		public MapDownloaderRunnable(MapDownloadView parent) {
			mParent = new WeakReference<MapDownloadView>(parent);
		}
	
		@Override
		public void run(final MapDownloaderProgress progress) {
			final WeakReference<MapDownloadView> parentRef = mParent;
			final MapDownloadView parent = parentRef == null ? null : parentRef.get();
			if (parent == null)
				return;
			// The view is read again inside the UI runnable because clear() or garbage collection
			// may drop it between posting and running.
			parent.Service().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WeakReference<MapDownloadView> ref = mParent;
					MapDownloadView view = ref == null ? null : ref.get();
					if (view != null)
						view.updateProgress(progress);
				}
			});
		}

		@Override
		protected void finalize() throws Throwable {
			clear();
			super.finalize();
		}

		public void clear() {
			if (mParent != null) {
				mParent.clear();
			}
			mParent = null;
		}
	}	

	/**
	 * Each view creates one listener when it is built. show adds this same instance and stop
	 * removes it, so the removal matches the registration.
	 */
	private MapDownloaderRunnable mUpdater = new MapDownloaderRunnable(this); 
	
	public void show(Runnable callback) {
		// The current state is painted before the listener is added, so the screen is filled at
		// once rather than waiting for the first event.
		updateProgress(Service().MapDownloader().getTotalSize(), Service().MapDownloader().getDownloadedSize(), Service().MapDownloader().getFilesCount(), Service().MapDownloader().getFilesLeft(), Service().MapDownloader().getError());
		// The callback is stored before registering, so a zero-files event that arrives right away
		// can still run it.
		mCallback = callback;
		Service().MapDownloader().addActionListener(mUpdater);
	}
	
	@Override
	public void onDestroy() {
		mCallback = null;
		
		mFileProgressLabel = null;
		mFileProgress = null;
		mErrorLabel = null;
		
		if (mCancelButton != null)
			mCancelButton.setOnClickListener(null);
		mCancelButton = null;
		
		if (mBackButton != null)
			mBackButton.setOnClickListener(null);
		mBackButton = null;
		
		// Clearing the listener's reference makes any update still queued on the UI thread find no
		// view and do nothing.
		if (mUpdater != null)
			mUpdater.clear();
		
		mUpdater = null;
		super.onDestroy();
	}

}
