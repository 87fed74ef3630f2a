package com.belroNex.Net;

import com.belroNex.API.Entities.PushedConfig;

import java.io.IOException;

import org.acra.ACRA;
import org.json.JSONException;

public class RequestRunnable implements Runnable {
	private Request mRequest;
	private boolean mMethod;
	private boolean mWaitForResponse;
	private ResponseRunnable<?> mResponse;
	private boolean mAction;
	private String mBackup;
	private boolean mNoRetry;
	
	public RequestRunnable(boolean method, Request request, boolean performWaitForResponse, boolean action, String backup, boolean noRetry, ResponseRunnable<?> runnable)
	{
		mMethod = method;
		mRequest = request;
		mWaitForResponse = performWaitForResponse;
		mAction = action;
		mBackup = backup;
		mResponse = runnable;
		mNoRetry = noRetry;
	}

	@Override
	public void run() {
		ConnectionManager.getInstance().request(mMethod, mRequest, mWaitForResponse, mAction, mBackup, mNoRetry, mResponse);
	}

	public void error() {
		if (mResponse != null) {
			try {
				mResponse.run(null);
			} catch (JSONException e) {
				e.printStackTrace();
				if (!PushedConfig.getInstance().getDisableConnectionLogging())
					ACRA.getErrorReporter().handleException(e);
			} catch (IOException e) {
				e.printStackTrace();
				if (!PushedConfig.getInstance().getDisableConnectionLogging())
					ACRA.getErrorReporter().handleException(e);
			}
		}
	}
}
