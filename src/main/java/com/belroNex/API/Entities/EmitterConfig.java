/*
 * Reads the emitter host and port from JSON. A missing port falls back to 443, as does a cleared
 * object, while a missing host is null.
 */
package com.belroNex.API.Entities;

import org.json.JSONException;
import org.json.JSONObject;

public class EmitterConfig extends Entity {
	
	private String mHost;
	private int mPort;
	
	public void fromJSONObject(JSONObject item) throws JSONException {
		super.fromJSONObject(item);
		mHost = item.has("host") ? item.optString("host") : null;
		mPort = item.has("port") ? item.optInt("port") : 443;
	}

	@Override
	protected void clearObject() {
		super.clearObject();
		mHost = null;
		mPort = 443;
	}

	public String getHost() {
		return mHost;
	}
	
	public int getPort() {
		return mPort;
	}
}
