/*
 * Subscribes, in a background task, to a PubNub channel for the current driver and acts on each
 * incoming JSON message by its "type": logout, show a message, send an SMS, apply a sync payload,
 * or change the API host and SSL setting. Keys come from ClientConfig's pubnub settings, and the
 * service is held through a weak reference. Empty, unrecognised or incomplete messages, and JSON
 * errors, end in a full sync. stop unsubscribes and drops every reference; finalize also calls it.
 */
package com.belroNex.Net;

import android.os.AsyncTask;
import android.util.Log;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Driverauth;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Driver.belroNexService;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import java.lang.ref.WeakReference;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class PubnubListen extends AsyncTask<String, Void, Boolean> {
	WeakReference<belroNexService> mService;
	private String mChannel;
	private Pubnub mPubnub;
	/**
	 * Every message on the subscribed channel is forwarded to pubnubMessage. stop sets this
	 * callback to null.
	 */
	private Callback mCallback = new Callback() {
		public void successCallback(String channel, Object message) {
			pubnubMessage(message);
		}
	};

	public PubnubListen(belroNexService service) {
		mService = new WeakReference<belroNexService>(service);
		mPubnub = new Pubnub(ClientConfig.getInstance().getPubnub().getPublishKey(), ClientConfig.getInstance().getPubnub().getSubscribeKey(), ClientConfig.getInstance()
				.getPubnub().getSecretKey(), ClientConfig.getInstance().getPubnub().getSSL());
		// Asks the PubNub client to resume the subscription after a network reconnect.
		mPubnub.setResumeOnReconnect(true);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {

			// The channel name is the configured prefix followed by the driver id: prefix "drv_"
			// and id 42 give "drv_42".
			mChannel = ClientConfig.getInstance().getPubnub().getPrefix() + Integer.toString(mService.get().API().getDriverId());

			mPubnub.subscribe(mChannel, mCallback);

		} catch (Exception e) {
			e.printStackTrace();
			Log.v("ERROR", "While downloading");
		}

		// TRUE is returned even when subscribing threw; the failure is only logged.
		return Boolean.TRUE;
	}

	private void pubnubMessage(Object message) {
		try {
			String m = message.toString();
			// An empty message or the text "1" skips parsing and goes straight to the sync at the
			// end.
			if (m.length() > 0 && m.compareToIgnoreCase("1") != 0) {
				JSONObject msg = new JSONObject(m);
				if (msg != null && msg.has("type")) {
					String type = msg.optString("type");
					if (type != null) {
						// Each handled case returns early. A case whose required field is missing
						// falls through to the generic sync below.
						if (type.equalsIgnoreCase("logout")) {
							mService.get().API().logout(false, true);
							return;
						} else if (type.equalsIgnoreCase("message")) {
							belroNexActivity ui = mService.get().API().getInterface();
							if (ui != null && msg.has("body")) {
								ui.showMessage(msg.optString("body"), true);
								return;
							}
						} else if (type.equalsIgnoreCase("sms")) {
							// Once a body is present, the case returns even if "phone" or "text"
							// is absent, so no sync follows.
							if (msg.has("body")) {
								JSONObject body = msg.getJSONObject("body");
								if (body.has("phone") && body.has("text")) {
									belroNexActivity ui = mService.get().API().getInterface();
									if (ui != null)
										ui.sendSMS(body.optString("phone"), body.optString("text"));
								}
								return;
							}
						} else if (type.equalsIgnoreCase("sync")) {
							APIResponse<Driver> resp = new APIResponse<Driver>();
							if (msg.has("body")) {
								// The body string is parsed as a Driver response and handled as if
								// it came from the API.
								resp.fromJSON(msg.optString("body"), Driver.class);
								mService.get().API().processResponse(resp, true);
								return;
							}
						} else if (type.equalsIgnoreCase("host")) {
							if (msg.has("body")) {
								JSONObject body = msg.getJSONObject("body");
								if (body.has("host")) {
									String host = body.optString("host");
									// An empty host is ignored. A valid host is applied both in
									// memory through Driverauth and in saved preferences, so it
									// lasts across restarts.
									if (host != null && host.length() > 0) {
										Driverauth.getInstance().setHost(host);
										belroNexDriverPreference.getInstance(mService.get()).setHost(host);
									}
								}
								if (body.has("ssl")) {
									// SSL is on for "1" or "true" in any letter case; any other
									// value turns it off.
									boolean ssl = body.optString("ssl").equals("1") || body.optString("ssl").compareToIgnoreCase("true") == 0;
									Driverauth.getInstance().setSSL(ssl);
									belroNexDriverPreference.getInstance(mService.get()).setSSL(ssl);
								}

								return;
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Parse errors are reported through ACRA unless connection logging is disabled; the
			// sync below still runs.
			if (!PushedConfig.getInstance().getDisableConnectionLogging()) {
				ACRA.getErrorReporter().handleException(e);
			}
		}
		System.out.println("subscribeCallback" + message.toString());
		// This is the fallback for every message that did not return early.
		mService.get().API().sync(null);
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onPostExecute(Boolean result) {

	}

	@Override
	protected void finalize() throws Throwable {
		stop();
		super.finalize();
	}
	public void stop(){
		// mChannel is only set in doInBackground, so unsubscribe runs only once a subscription was
		// attempted.
		if (mPubnub != null && mChannel != null) {
			mPubnub.unsubscribe(mChannel);
		}
		mChannel = null;
		mCallback = null;
		mPubnub = null;
		if (mService != null)
			mService.clear();
		mService = null;
	}

}
