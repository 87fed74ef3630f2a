/*
 * Builds a PubNub client from the channel's key string and the shared PubNub settings, then sends
 * JSON messages to one prefixed channel. The constructor configures and creates the client and
 * immediately starts connect(), which issues a time request and repeats it on each error reply.
 * publish() converts the org.json message to a Gson object, sends it without storage, and reports
 * the outcome through the optional ChannelCallback. The client exists from construction on, so
 * publish() does not wait on the connected flag.
 */
package com.belroNex.Pubsub.pubnub;

import android.support.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belroNex.API.Entities.PubnubConfig;
import com.belroNex.API.Entities.PubsubChannel;
import com.belroNex.Pubsub.Publisher;
import com.belroNex.Pubsub.sync.ChannelCallback;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.PNTimeResult;

import java.util.UUID;

import org.json.JSONObject;

public class PubnubPublisher extends Publisher {
	
	private PubNub mPubnub = null;
	/**
	 * Prepended to the channel name on each publish, e.g. prefix "dev_" and channel
	 * "driver_position" give "dev_driver_position"; a null config prefix becomes "" so the name is
	 * unchanged.
	 */
	private final String mPrefix;
	
	/**
	 * Written only by the time-request callback: true after a reply without error, false after an
	 * error.
	 */
	private boolean mConnected = false;
	
	public PubnubPublisher(@NonNull PubnubConfig config, @NonNull PubsubChannel channel) {
		super(channel);
		if (channel != null) {
			System.out.println ("========================================");
			System.out.println ("=Creating Pubnub publisher for channel:" +channel.getChannel());
			System.out.println ("========================================");
		}
		mPrefix = config.getPrefix() == null ? "" : config.getPrefix();
		// Keygen is split on ':' as subscribeKey:publishKey; "s:p" gives subscribe key "s" and
		// publish key "p", while a string without ':' leaves the publish key null.
		String keys[] = (channel == null ? "" : channel.getKeygen()).split(":");
		PNConfiguration pnConfiguration = new PNConfiguration();
		pnConfiguration.setPublishKey(keys.length > 1 ? keys[1] : null);
		pnConfiguration.setSubscribeKey(keys.length > 0 ? keys[0] : null);
		pnConfiguration.setAuthKey(channel == null ? "" : channel.getAuthKey());
		pnConfiguration.setUuid(UUID.randomUUID().toString());
		pnConfiguration.setSecure(config != null ? config.getSSL() : true);
		// Origin, secret key and cipher key are each applied only when present and not the text
		// "false" in any case; otherwise the PubNub defaults stay.
		if (config != null && config.getOrigin() != null && !config.getOrigin().equalsIgnoreCase("false")) {
			pnConfiguration.setOrigin(config.getOrigin());
		}
		if (config != null && config.getSecretKey() != null && !config.getSecretKey().equalsIgnoreCase("false")) {
			pnConfiguration.setSecretKey(config.getSecretKey());
		}
		if (config != null && config.getCipherKey() != null && !config.getCipherKey().equalsIgnoreCase("false")) {
			pnConfiguration.setCipherKey(config.getCipherKey());
		}
		mPubnub = new PubNub(pnConfiguration);
		connect();
	}
	
	private void connect() {
		mPubnub.time().async(new PNCallback<PNTimeResult>() {
			@Override
			public void onResponse(PNTimeResult result, PNStatus status) {
				if (status != null && status.isError()) {
					System.out.println("Pubnub error:" + status.getStatusCode());
					mConnected = false;
					connect();
				} else {
					mConnected = true;
				}
			}
		
		});
	}
	
	@Override
	public void publish(JSONObject msg, final ChannelCallback mCallback) {
		if (msg == null) {
			if (mCallback != null) {
				mCallback.error(null);
			}
			return;
		}
		JsonObject message = null;
		try {
			JsonParser parser = new JsonParser();
			// The message is re-read from its JSON text by Gson; any parse or cast failure is
			// printed and leaves message null, which the next check turns into error(null).
			message = (JsonObject) parser.parse(msg.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (message == null) {
			if (mCallback != null) {
				mCallback.error(null);
			}
			return;
		}
		if (mPubnub == null) {
			if (mCallback != null) {
				mCallback.error(null);
			}
			return;
		}
		mPubnub.publish().channel (mPrefix + this.getChannel().getChannel()).message(message).shouldStore(false).async(new PNCallback<PNPublishResult>() {
			@Override
			public void onResponse(PNPublishResult result, PNStatus status) {
				if (mCallback == null) {
					return;
				}
				if (status != null && status.isError()) {
					// The status code goes into the error text, e.g. code 403 gives "Pubnub error:
					// 403".
					mCallback.error(String.format("Pubnub error: %d", status.getStatusCode()));
				} else {
					mCallback.success();
				}
			}
		});
	}
}
