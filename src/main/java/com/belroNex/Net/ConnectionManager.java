/*
 * Sends HTTP requests through a belroNexHttpClient on a pool of two threads and tracks network
 * state with a connectivity broadcast receiver. When offline, it pauses the service's API and
 * shows an error dialog. setContext has to run before any request, because it creates the client
 * and registers the receiver. get and post wrap their arguments in a RequestRunnable for the pool,
 * and the pooled work calls request, which holds the retry logic. When every retry fails and
 * backup is enabled, the manager enters backup mode until a background poll finds the connection
 * working again. When backup is disabled, a failed request can be stored in ConnectionBackup and
 * answered from a cached body.
 */
package com.belroNex.Net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexService;
import com.belroNex.DriverMC.R;
import com.belroNex.Widgets.belroNexAlertDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.acra.ACRA;
import org.json.JSONException;

public class ConnectionManager	{
	
	private static ConnectionManager mInstance;

	private belroNexHttpClient mHttpClient;
	
	/**
	 * Set by enterBackupMode and cleared only by checkNormalMode; while it is set, request sends
	 * nothing.
	 */
	private boolean mBackupMode = false;
	/**
	 * Serialises checkNormalMode between request threads and the backup poller. stop sets it to
	 * null, which also ends the poller's loop.
	 */
	private ReentrantLock mLockSync = new ReentrantLock();
	
	private WeakReference<belroNexService> mContext;
	private WeakReference<belroNexActivity> mApplication;
	/**
	 * Static so that request threads still running after stop can see it; setContext clears it
	 * again.
	 */
	private static boolean mStopped;

	/**
	 * With two threads, at most two requests are in progress at once; further submissions wait in
	 * the pool's queue.
	 */
	private ExecutorService mExecutorService = Executors.newFixedThreadPool (2);
	private AtomicBoolean mConnected = new AtomicBoolean(false);
	
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			
			System.out.println("CONNECTIVITY CHANGED");

			// Offline pauses the API and shows the dialog; online resumes the API and dismisses
			// any dialog on the UI thread.
			if (!isOnline()) {
				showConnectivityError();
			} else {
				mConnected.set(true);
				mContext.get().API().setPaused(false);
				if (mApplication != null && mApplication.get() != null) {
					mApplication.get().runOnUiThread(new Runnable() {

						public void run() {
							if (mConnectionErrorDialog != null) {
								mConnectionErrorDialog.dismiss();
								mConnectionErrorDialog = null;
							}
						}

					});
				}
			}
		}

	};
	private belroNexAlertDialog mConnectionErrorDialog = null;

	public static ConnectionManager getInstance()	{
		if (mInstance == null) {
			mInstance = new ConnectionManager();
			// The replay thread is started only when the manager itself is first created.
			ConnectionBackup.getInstance().start();
		}
		return mInstance;
	}
	
	public void unregister() {
		try {
			if (mConnReceiver != null) {
				mContext.get().unregisterReceiver(mConnReceiver );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void awaitEndRequests() {
		mExecutorService.shutdown();
		try {
			// Waits up to 20 seconds for queued requests, then replaces the pool so that later get
			// and post calls still run.
			mExecutorService.awaitTermination(20000,  TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mExecutorService = Executors.newFixedThreadPool (2);
	}
	
	public void stop() {
		
		// The replay thread is stopped first so it does not send through a client that is about to
		// be destroyed.
		ConnectionBackup.stopInstance();
	
		
		if (mHttpClient != null) {
			mHttpClient.destroy();
		}
		mHttpClient = null;
		
		
		mInstance = null;
	
	
	
		// Setting the receiver to null makes a later unregister skip the unregister call.
		mConnReceiver  = null;
		if (mContext != null) {
			mContext.clear();
		}
		mContext = null;
		
		
		if (mApplication != null) {
			mApplication.clear();
		}
		mApplication = null;
		
		
		mExecutorService.shutdownNow();
		try {
			// The unit here is microseconds, so 20000 means at most 20 ms, after shutdownNow has
			// interrupted running work.
			mExecutorService.awaitTermination(20000,  TimeUnit.MICROSECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mExecutorService = null;
		
		mLockSync = null;
		
		
		mConnected = null;
		
		mStopped = true;
	
	}
	
	public void setContext(belroNexService context) {
		mStopped = false;
		// Clears the stop flag and builds a new client, so a manager can be reused after stop.
		mHttpClient = new belroNexHttpURLConnectionClient(context);
		mContext = new WeakReference<belroNexService>(context);
		
		mConnected.set(isOnline());
		mContext.get().registerReceiver(mConnReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		
	}
	
	public void setApplication(belroNexActivity application) {
	
		// A null activity only drops the reference; otherwise connectivity is checked again and
		// the dialog is shown if offline.
		if (application == null) {
			if (mApplication != null) {
				mApplication.clear();
			}
			mApplication = null;
			return;
		} else {
			mApplication = new WeakReference<belroNexActivity>(application);
		}
		
		mConnected.set(isOnline());
		
		if (!mConnected.get()) {
			if (mApplication != null) {
				showConnectivityError();
			}
		}
		
	}
	
	

	
	public void updateParams() {
		mHttpClient.updateParams();
	}
	
	private void showConnectivityError() {
		
		mConnected.set(false);
		if (mContext != null) {
			// Pauses the API, then builds the dialog on the UI thread and keeps it, so the
			// receiver can dismiss it when the connection returns.
			mContext.get().API().setPaused(true);
		}
		
		if (mApplication != null) {
			mApplication.get().runOnUiThread(new Runnable() {

				public void run() {
					mApplication.get().hideLoader();
					mConnectionErrorDialog = new belroNexAlertDialog(mApplication.get())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.network_connection_error_title)
							.setMessage(R.string.network_connection_error_message);
					mConnectionErrorDialog.show();
				}
			});
		}
	}
	
	public boolean isBackupMode() {
		return mBackupMode;
	}
	
	public void request(boolean post, Request request, boolean synch, boolean notify, String cached, boolean singleTry, ResponseRunnable runnable) {

		
		checkNormalMode();
		
		boolean notifyError = false;
		if (!mBackupMode) {
			
			// Requests with notify set use the action retry count; all others use the general
			// count.
			int retries = notify ? PushedConfig.getInstance().getActionRetries() : PushedConfig.getInstance().getRetries(); 
					
			
			// When already offline, no attempt is made and the request is treated as a connection
			// failure.
			if (mConnected.get()) {
				int pos = retries;
				while (pos > 0) {
											
					long time = System.currentTimeMillis();
					try {
						
						// With no client, nothing is sent, but the loop still counts down and
						// sleeps.
						if (mHttpClient != null) {
							if (post) {
								mHttpClient.post(request, synch, runnable);
							} else {
								mHttpClient.get(request, synch, runnable);
							}
							
							
							if (mStopped) {
								return;
							}
							
							// A successful send is taken as proof that the network works, so
							// stored requests are replayed.
							ConnectionBackup.getInstance().wakeup();
							return;
						}
					} catch (ConnectException e) {
						request.getURL();
						e.printStackTrace();
						if (!PushedConfig.getInstance().getDisableConnectionLogging()) {
							ACRA.getErrorReporter().handleException(e);
						}
						// Only connection, timeout and socket errors set notifyError; any other
						// exception is logged but not treated as a connection failure.
						notifyError =  true;
					} catch (SocketTimeoutException e) {
						request.getURL();
						e.printStackTrace();
						if (!PushedConfig.getInstance().getDisableConnectionLogging()) {
							ACRA.getErrorReporter().handleException(e);
						}
						notifyError =  true;
					} catch (SocketException e) {
						request.getURL();
						e.printStackTrace();
						if (!PushedConfig.getInstance().getDisableConnectionLogging()) {
							ACRA.getErrorReporter().handleException(e);
						}
						notifyError =  true;
					} catch	(Exception e) {
						request.getURL();
						e.printStackTrace();
						if (!PushedConfig.getInstance().getDisableConnectionLogging()) {
							ACRA.getErrorReporter().handleException(e);
						}
					}
					

					if (singleTry) {
						break;
					}
					
					// An attempt that ends sooner than the timeout is followed by a full timeout
					// sleep. For example, with 3 retries, a timeout of 5 seconds and failures
					// after 1 second, the loop lasts about 18 seconds.
					if (System.currentTimeMillis() - time < PushedConfig.getInstance().getTimeout() * 1000) {
						try {
							Thread.sleep(PushedConfig.getInstance().getTimeout() * 1000);
						} catch (InterruptedException e) {
						
						}
					}
					pos -= 1;
				}
			} else {
				notifyError =  true;
			}
			
			if (mStopped) {
				return;
			}
			
			if (PushedConfig.getInstance().isBackupEnabled()) {
				enterBackupMode();
			}
		} else {
			notifyError = false;
		}
		
		
		if (mStopped) {
			return;
		} 
		
		// When backup is enabled, a failed request returns here and the callback is never run.
		if (PushedConfig.getInstance().isBackupEnabled()) {
				return;
		}
		
		String error = null;
		if (notify) {
			// The error body uses code 302 and the configured connection error text; when notify
			// is false, the callback receives null.
			error = String.format("{'action_success':false, 'action_error' : {'code' : 302, description : '%s'}}",PushedConfig.getInstance().getConnectionError());
		}

		try {
		
			// Only a connection failure with a cached body stores the request for replay and
			// answers the caller from the cache.
			if (notifyError && cached != null) {
				ConnectionBackup.getInstance().addRequest(post, request);

				if (runnable != null) {
					runnable.run(cached);
				}
			} else {
				if (runnable != null) {
					runnable.run(error);
				}
			}
		} catch (Exception e) {
			request.getURL();
			e.printStackTrace();
			if (!PushedConfig.getInstance().getDisableConnectionLogging()) {
				ACRA.getErrorReporter().handleException(e);
			}
		}
	}
	
	public void get(Request request, boolean synch, boolean notify, String cached, boolean singleTry, ResponseRunnable runnable) {
		
		// When the pool is missing or shut down, the callback runs at once on the calling thread
		// with null.
		if (mExecutorService == null || mExecutorService.isShutdown() || mExecutorService.isTerminated()) {
			if (runnable != null) {
				try {
					runnable.run(null);
				} catch (JSONException e) {
					
					e.printStackTrace();
					if (!PushedConfig.getInstance().getDisableConnectionLogging()) {
						ACRA.getErrorReporter().handleException(e);
					}
				} catch (IOException e) {
				
					e.printStackTrace();
					if (!PushedConfig.getInstance().getDisableConnectionLogging()) {
						ACRA.getErrorReporter().handleException(e);
					}
				}
			}
		} else {
			mExecutorService.submit(new RequestRunnable(false, request, synch, notify, cached, singleTry, runnable));
		}
	
					
	}
	

	

	public void request(RequestRunnable requestRunnable) {
		if (mExecutorService == null || mExecutorService.isShutdown() || mExecutorService.isTerminated()) {
			// The same unavailable-pool case as in get and post, reported through the runnable's
			// own error method.
			requestRunnable.error();
		} else {
			mExecutorService.submit(requestRunnable);
		}
	}
	

	/**
	 * Leaves backup mode only when backup is enabled, the receiver's flag says online, and the
	 * client's own connection probe succeeds; exceptions leave the mode unchanged.
	 */
	private void checkNormalMode() {
		if (PushedConfig.getInstance().isBackupEnabled()) {
			mLockSync.lock();
			try {
				if (mBackupMode) {
					if (mConnected.get()) {
						if (mHttpClient.checkConnection()) {
							mBackupMode = false;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mLockSync.unlock();
			}
		}
	}

	public void post(Request request, boolean synch, boolean notify, String cached, boolean singleTry, ResponseRunnable runnable) {
		if (mExecutorService == null || mExecutorService.isShutdown() || mExecutorService.isTerminated()) {
			if (runnable != null) {
				try {
					runnable.run(null);
				} catch (JSONException e) {
					
					e.printStackTrace();
					if (!PushedConfig.getInstance().getDisableConnectionLogging()) {
						ACRA.getErrorReporter().handleException(e);
					}
				} catch (IOException e) {
					
					e.printStackTrace();
					if (!PushedConfig.getInstance().getDisableConnectionLogging()) {
						ACRA.getErrorReporter().handleException(e);
					}
				}
			}
		} else {
			mExecutorService.submit(new RequestRunnable(true, request, synch, notify, cached, singleTry, runnable));
		}
	}
	
	
	public boolean isOnline() {
		if (mContext == null) return false;
		ConnectivityManager cm = (ConnectivityManager) mContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null) return false;
		return netInfo.isConnected();
	}

	/**
	 * Each call starts another polling thread. The poll sleeps for the configured number of
	 * seconds between checks and stops when the mode is cleared or the manager is stopped.
	 */
	private void enterBackupMode() {
		mBackupMode = true;
		// Polls until the connection is back and backup mode is left
		Thread backupTimer = new Thread() {
			@Override
			public void run() {
				do {
					try {
						checkNormalMode();
						Thread.sleep(PushedConfig.getInstance().getBackupCheck() * 1000);
					} catch (Exception e) {
					}
				} while (mBackupMode && mLockSync != null);
			}
		};
		backupTimer.start();
	}
}
