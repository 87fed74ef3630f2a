/*
 * Publishes JSON messages to one channel over an Emitter MQTT connection, and sends only while
 * presence data says someone is subscribed. The constructor connects, and a successful connect
 * sends a presence request and starts a receive loop. Replies from that loop are parsed on a
 * single-thread executor into mPresentConnections, which publish() reads before each send. Connect
 * and presence failures are retried at once through connect(), reconnect() and checkPresence().
 */
package com.belroNex.Pubsub.emitter;

import com.belroNex.API.Entities.EmitterConfig;
import com.belroNex.API.Entities.PubsubChannel;
import com.belroNex.Pubsub.Publisher;
import com.belroNex.Pubsub.sync.ChannelCallback;
import com.belroNex.Util.StringUtils;

import io.emitter.Emitter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.FutureConnection;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONException;
import org.json.JSONObject;

public class EmitterPublisher extends Publisher {
	
	private final Emitter mEmitter;
	private FutureConnection mConnection;

	private static final String PRESENCE_KEY_EVENT = "event";
	private static final String PRESENCE_EVENT_STATUS = "status";
	private static final String PRESENCE_EVENT_SUBSCRIBE = "subscribe";
	private static final String PRESENCE_EVENT_UNSUBSCRIBE = "unsubscribe";
	private static final String PRESENCE_KEY_WHO = "who";
	private static final String PRESENCE_KEY_CHANNEL = "channel";
	
	/**
	 * Subscriber count last reported for the channel. Only tasks on mExecutorService write it, so
	 * ++ and -- never interleave, and volatile lets publish() on other threads see the newest
	 * value.
	 */
	private volatile int mPresentConnections;
	
	private ExecutorService mExecutorService;
	
	public EmitterPublisher(EmitterConfig config, PubsubChannel channel) {
		super(channel);
		
		mExecutorService = Executors.newSingleThreadExecutor();
		
		System.out.println("========================================");
		System.out.println("=Creating Emitter publisher for channel:" + channel.getChannel());
		System.out.println("========================================");
		
		mEmitter = Emitter.getEmitter(config.getHost(), config.getPort());
		mConnection = mEmitter.futureConnection();
		connect();
	}
	
	private void connect() {
		mConnection.connect().then(new Callback<Void>() {
			
			@Override
			public void onSuccess(Void s) {
				checkPresence();
			}
			
			@Override
			public void onFailure(Throwable e) {
				reconnect();
			}
		});
	}
	
	/**
	 * Runs after a failed connect: a live connection goes straight to the presence request,
	 * otherwise it connects again with no delay.
	 */
	private void reconnect() {
		if (mConnection.isConnected()) {
			checkPresence();
		} else {
			connect();
		}
	}
	
	/**
	 * The request carries the channel key and the channel name without trailing slashes, and asks
	 * for a current status reply and for later change events.
	 */
	private void checkPresence() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("key", getChannel().getKeygen());
			jsonObject.put(PRESENCE_KEY_CHANNEL, StringUtils.stripEnd(getChannel().getChannel(), "/"));
			jsonObject.put("status", true);
			jsonObject.put("changes", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The subscribe and the pending receive come before the publish, so a receive is already
		// waiting when the reply arrives.
		mConnection.subscribe(new Topic[]{new Topic("emitter/presence/", QoS.AT_LEAST_ONCE)});
		waitPresence();
		
		mConnection.publish("emitter/presence/", jsonObject.toString().getBytes(), QoS.AT_LEAST_ONCE, false).then(new Callback<Void>(){

			@Override
			public void onSuccess(Void s) {
				
			}

			@Override
			public void onFailure(Throwable e) {
				// A failed request is sent again, together with a fresh subscribe and receive.
				checkPresence();
			}
		
		});
	}
	
	private void waitPresence() {
		mConnection.receive().then(new Callback<Message>(){

			@Override
			public void onSuccess(Message message) {
				processPresence(message);
			}

			@Override
			public void onFailure(Throwable e) {
				waitPresence();
			}
		});
	}
	
	private void processPresence(Message value) {
		value.ack();
		
		// The next receive is armed before this message is handled, so presence updates keep
		// arriving while the parse runs on the executor.
		waitPresence();
		presenceUpdate(value);
	}
	
	private void presenceUpdate(final Message value) {
		execute(new Runnable() {
			
			@Override
			public void run() {
				JSONObject presence = null;
				try {
					presence = new JSONObject(new String(value.getPayload()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// A reply naming another channel is ignored. The match ignores case and trailing
				// slashes, so channel "a/b/" accepts a payload channel "A/B".
				if (presence.has(PRESENCE_KEY_CHANNEL)) {
					if (!(presence.optString(PRESENCE_KEY_CHANNEL).equalsIgnoreCase(StringUtils.stripEnd(getChannel().getChannel(), "/")))) {
						return;
					}
				}
				
				if (presence.has(PRESENCE_KEY_EVENT)) {
					String event = presence.optString(PRESENCE_KEY_EVENT);
					// A status event replaces the count with the size of the who array; subscribe
					// and unsubscribe change it by one. For example, status with three names gives
					// 3, a later subscribe 4, and an unsubscribe 3 again.
					if (PRESENCE_EVENT_STATUS.equalsIgnoreCase(event)) {
						if (presence.has(PRESENCE_KEY_WHO)) {
							mPresentConnections = presence.optJSONArray(PRESENCE_KEY_WHO).length();
						} else {
							mPresentConnections = 0;
						}
					} else if (PRESENCE_EVENT_SUBSCRIBE.equalsIgnoreCase(event)) {
						mPresentConnections++;
					} else if (PRESENCE_EVENT_UNSUBSCRIBE.equalsIgnoreCase(event)) {
						mPresentConnections--;
					}
				}
			}
		});
		
	}
	
	@Override
	public void publish(JSONObject messageBody, ChannelCallback callback) {
		// Nothing is sent while the count is zero or negative; the callback gets error(null)
		// instead.
		if (mPresentConnections <= 0) {
			if (callback != null) {
				callback.error(null);
			}
			return;
		}
		
		mConnection.publish(getChannel().getKeygen() + "/" + getChannel().getChannel(), messageBody.toString().getBytes(), QoS.AT_MOST_ONCE, false).then(new Callback<Void>() {
			@Override
			public void onSuccess(Void s) {
				if (callback != null) {
					callback.success();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				// A failed publish reconnects only if the link is down, and the caller is told of
				// the failure either way.
				if (!mConnection.isConnected()) {
					connect();
				}
				if (callback != null) {
					callback.error(e.getMessage());
				}
			}
		});
	}
	
	private void execute(Runnable runnable) {
		// Tasks offered after the executor is shut down or terminated are dropped without error.
		if (mExecutorService == null || mExecutorService.isShutdown() || mExecutorService.isTerminated()) {
			return;
		}
		
		mExecutorService.submit(runnable);
	}

}
