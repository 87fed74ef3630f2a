package com.belroNex.Net;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;

public abstract class ResponseRunnable<P> {
	protected WeakReference<P> mParent;

	public ResponseRunnable(P parent) {
		mParent = new WeakReference<P>(parent);
	}

	public abstract void run(String response) throws JSONException, IOException;
}
