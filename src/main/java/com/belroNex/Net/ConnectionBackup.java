/*
 * Replays HTTP requests that were stored in the belroNexDatabase while the network was failing, on
 * one background thread. The run loop sleeps on a semaphore until wakeup releases it, then takes
 * stored requests one at a time. Each one is marked as sending and dispatched through
 * ConnectionManager. The loop waits for the callback to record the outcome and pauses ten seconds
 * before taking the next. ConnectionManager starts the thread when it is first created and calls
 * wakeup after a direct request succeeds. addRequest and the loop's final empty-queue check share
 * mRequestLock, so a request cannot be stored between that check and the table cleanup.
 */
package com.belroNex.Net;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Constants;
import com.belroNex.API.Entities.Entity;
import com.belroNex.Data.belroNexDatabase;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class ConnectionBackup extends Thread {

	
	private static ConnectionBackup mInstance;
	
	private volatile boolean mStarted;
	/**
	 * Permits come from wakeup and from the stop path; run drains them before acquiring, so
	 * several wakeups in a row lead to a single pass.
	 */
	private Semaphore mWait = new Semaphore(0);
	/**
	 * Set when the database may still hold unsent requests; wakeup only releases the semaphore
	 * while it is true.
	 */
	private AtomicBoolean mHasRequests = new AtomicBoolean(false);
	private final Object mRequestLock = new Object();
	
	
	
	/**
	 * Built lazily. stopInstance clears the reference, so a later call creates a new thread, since
	 * a Java Thread can only be started once.
	 */
	public static ConnectionBackup getInstance() {
		
		if (mInstance == null) {
			mInstance = new ConnectionBackup();
		}
		return mInstance;
	}
	
	public ConnectionBackup() {
		// Seeds the pending flag from requests left in the database, so the first wakeup after
		// creation already triggers a replay.
		Request request = belroNexDatabase.getInstance().getNextHttp();
		mHasRequests.set(request != null);
	}

	@Override
	public void run() {
		
		// Kept in a local because stopInstanceInternal sets the field to null while this loop may
		// still be using it.
		final Semaphore idle = mWait;
		mStarted = true;
		
		
		while (mStarted) {
		
			try {
			
				idle.drainPermits();
				if (!mStarted) return ;
				idle.acquire(1);
			
			} catch (InterruptedException e) {
				
			}
			
			// The stop path releases a permit to unblock acquire, so the flag is checked again
			// before any database work.
			if (!mStarted) return ;
			
			
			Request request = belroNexDatabase.getInstance().getNextHttp();

			while (request != null) {

				if (!mStarted) return ;

				mHasRequests.set(true);
				
				final Semaphore wait = new Semaphore(0);
				
				final Request requestF = request;
				// Marks the request as in flight before it is sent; sentHttp later records how it
				// ended.
				belroNexDatabase.getInstance().sendingHttp(requestF);

				// Format 0 is JSON, format 1 is CSV
				if (requestF.getBackupType()) {
					ConnectionManager.getInstance().post(requestF, true, false, null, false, new ResponseRunnable<ConnectionBackup>(this) {

						public void run(String response) throws JSONException, IOException {
							APIResponse<Entity> resp = null;
							if (response != null && response.length() > 0) {
								resp = new APIResponse<Entity>();
								if (requestF.getFormat() == Constants.API_FORMAT_JSON) {
									resp.fromJSON(response, Entity.class);

								} else {
									if (requestF.getFormat() == Constants.API_FORMAT_CSV) {
										resp.fromCSV(response, Entity.class);
									}
								}
							}
							// Passes true when the body was null or empty, or when the parsed
							// response did not report success.
							belroNexDatabase.getInstance().sentHttp(requestF, resp == null || !resp.succeded());
							wait.release();
						}

					});

					} else {
						ConnectionManager.getInstance().get(requestF, true, false, null, false, new ResponseRunnable<ConnectionBackup>(this) {

							public void run(String response) throws JSONException, IOException {

								APIResponse<Entity> resp = null;
								if (response != null && response.length() > 0) {
									resp = new APIResponse<Entity>();
									if (requestF.getFormat() == Constants.API_FORMAT_JSON) {
										resp.fromJSON(response, Entity.class);
									} else {
										if (requestF.getFormat() == Constants.API_FORMAT_CSV) {
											resp.fromCSV(response, Entity.class);
										}
									}
								}
								belroNexDatabase.getInstance().sentHttp(requestF, resp == null || !resp.succeded());
								wait.release();
							}

						});
					}

					try {

						// Blocks until the callback releases this per-request semaphore, so stored
						// requests go out strictly one after another.
						wait.acquire(1);

					} catch (InterruptedException e) {

					}
					
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					if (!mStarted) return ;
					
					request = belroNexDatabase.getInstance().getNextHttp();

				}
			
			// Holding the lock across the check and cleanHTTP stops addRequest from storing a
			// request that would be removed straight away.
			synchronized (mRequestLock) {
				if (belroNexDatabase.getInstance().getNextHttp() == null) {
					mHasRequests.set(false);
					belroNexDatabase.getInstance().cleanHTTP();
				}
			}
		}
		
	}
	
	public void wakeup() {
		if (mHasRequests.get()) {
			mWait.release();
		}
	}

	/**
	 * Stores the request and raises the flag together under the lock, so the next wakeup will
	 * replay it.
	 */
	public void addRequest(boolean post, Request request) {
		synchronized (mRequestLock) {
			belroNexDatabase.getInstance().createHttp(post, request);
			mHasRequests.set(true);
		}
	}

	/**
	 * Clearing mStarted and releasing a permit lets a blocked run loop return; the loop keeps its
	 * own copy of the semaphore.
	 */
	private void stopInstanceInternal() {
		mStarted = false;
		mWait.release();
		mWait = null;
		mHasRequests = null;
		
	}
	
	public static void stopInstance() {
		if (mInstance != null) {
			mInstance.stopInstanceInternal();
		}
		mInstance = null;
	}
	
}
