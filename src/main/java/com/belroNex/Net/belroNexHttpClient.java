package com.belroNex.Net;

import com.belroNex.Driver.belroNexService;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;

public abstract class belroNexHttpClient implements belroNexConnector {
	WeakReference<belroNexService> mService;

	public belroNexHttpClient(belroNexService service) {
		mService = new WeakReference<belroNexService>(service);
		initialize();
	}

	public void destroy() {
		mService.clear();
		mService = null;
	}

	public abstract boolean checkConnection();

	@Override
	public abstract void get(Request parameters, boolean format, ResponseRunnable response) throws IOException, JSONException;

	protected abstract void initialize();

	@Override
	public abstract void post(Request parameters, boolean format, ResponseRunnable response) throws IOException, JSONException;

	@Override
	public abstract void updateParams();

}
