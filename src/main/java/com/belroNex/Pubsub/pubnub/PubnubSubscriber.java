/*
 * Listens on one prefixed PubNub channel and hands each received message, as text, to the
 * inherited onMessage. The constructor builds a client that carries only the subscribe key;
 * start() attaches the listener object and subscribes, and stop() unsubscribes, detaches the
 * listener, clears it and destroys the client. Incoming messages pass through prepareString so
 * that a bare JSON string arrives without its quotes and escapes, while objects arrive as their
 * JSON text.
 */
package com.belroNex.Pubsub.pubnub;

import android.support.annotation.NonNull;

import com.belroNex.API.Entities.PubnubConfig;
import com.belroNex.API.Entities.PubsubChannel;
import com.belroNex.Pubsub.ISubscribeListener;
import com.belroNex.Pubsub.Subscriber;
import org.apache.commons.lang3.StringEscapeUtils;
import com.belroNex.Util.StringUtils;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.UUID;

public class PubnubSubscriber extends Subscriber {
	
	private String mChannel;
	private Hashtable<String, String> mArgs;
	private PubNub mPubnub = null;
	private final String mPrefix;
	
	public PubnubSubscriber( @NonNull PubnubConfig config, @NonNull PubsubChannel channel, ISubscribeListener callback ) {
		super( callback, channel);
		// Same prefix rule as the publisher, so both sides build the same channel name.
		mPrefix = (config == null || config.getPrefix() == null) ? "" : config.getPrefix();
		PNConfiguration pnConfiguration = new PNConfiguration();
		// Keygen has the form "subscribeKey:publishKey", as for the publisher; only the subscribe
		// key is used here.
		pnConfiguration.setSubscribeKey(channel == null ? "" : channel.getKeygen().split(":")[0]);
		pnConfiguration.setUuid(UUID.randomUUID().toString());
		pnConfiguration.setSecure(config == null ? true : config.getSSL());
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
		if (channel != null) {
			System.out.println ("========================================");
			System.out.println ("=Creating Pubnun subscriber for channel:" +channel.getChannel());
			System.out.println ("========================================");
		}
	}
	
	/**
	 * A string payload prints with surrounding quotes and escaped characters; for text starting
	 * with a quote the end quotes are stripped and Java escapes undone, so "hi\tyou" becomes hi, a
	 * tab, then you. Null and any text not starting with a quote are returned unchanged.
	 */
	private String prepareString(String msg) {
		return !(msg == null) && msg.startsWith("\"") ? StringEscapeUtils.unescapeJava(StringUtils.stripStart(StringUtils.stripEnd(msg, "\""), "\"")) : msg;
	}
	
	private SubscribeCallback mCallback = new SubscribeCallback() {
		@Override
		public void status(PubNub pubnub, PNStatus status) {
			// Status events only log error codes; nothing reconnects or notifies the listener.
			if (status != null && status.isError()) {
				System.out.println("Pubnub error:" + status.getStatusCode());
			}
		}
		
		@Override
		public void message(PubNub pubnub, PNMessageResult result) {
			if (result != null && result.getMessage() != null) {
				onMessage (prepareString( result.getMessage().toString() ));
			}
		}
		
		@Override
		public void presence(PubNub pubnub, PNPresenceEventResult presence) {
		
		}
	};
	
	@Override
	public void start() {
		try {
			// The listener is added before subscribing so messages arriving right after the
			// subscribe reach onMessage; any exception is printed and start() simply returns.
			if (mPubnub != null && getChannel() != null && getChannel().getChannel() != null) {
				mPubnub.addListener(mCallback);
				mPubnub.subscribe().channels(Arrays.asList(mPrefix + getChannel().getChannel())).execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void stop() {
		if (mPubnub != null && getChannel() != null && getChannel().getChannel() != null) {
			// Teardown runs in the reverse order of start(), and the client is destroyed last.
			mPubnub.unsubscribe().channels(Arrays.asList(mPrefix + getChannel().getChannel())).execute();
			mPubnub.removeListener( mCallback );
			mCallback = null;
			mPubnub.destroy();
		}
	}
}
