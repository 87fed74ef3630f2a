/*
 * Publishes JSON messages to one channel through a Paho asynchronous MQTT client, and sends only
 * when presence data shows at least one subscriber. The constructor builds the client with this
 * object as its callback and connects. Once connected, checkPresence() subscribes to the presence
 * topic and then publishes a presence request. Replies reach messageArrived(), and
 * presenceUpdate() applies them to mPresentConnections on a single-thread executor; publish()
 * checks that count before each send. Connect, subscribe and presence failures, and lost
 * connections, all lead to immediate retries through reconnect().
 */
package com.belroNex.Pubsub.paho;

import com.belroNex.API.Entities.EmitterConfig;
import com.belroNex.API.Entities.PubsubChannel;
import com.belroNex.Pubsub.Publisher;
import com.belroNex.Pubsub.sync.ChannelCallback;
import com.belroNex.Util.StringUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

public class EmitterPublisher extends Publisher implements MqttCallback {
	
	private MqttAsyncClient mConnection;

	private static final String PRESENCE_KEY_EVENT = "event";
	private static final String PRESENCE_EVENT_STATUS = "status";
	private static final String PRESENCE_EVENT_SUBSCRIBE = "subscribe";
	private static final String PRESENCE_EVENT_UNSUBSCRIBE = "unsubscribe";
	private static final String PRESENCE_KEY_WHO = "who";
	private static final String PRESENCE_KEY_CHANNEL = "channel";
	
	/**
	 * Subscriber count last reported for the channel. Only executor tasks write it, and volatile
	 * makes the newest value visible to publish() callers.
	 */
	private volatile int mPresentConnections;
	
	private ExecutorService mExecutorService;
	
	public EmitterPublisher(EmitterConfig config, PubsubChannel channel) {
		super(channel);
		
		mExecutorService = Executors.newSingleThreadExecutor();
		
		System.out.println("========================================");
		System.out.println("=Creating Emitter publisher for channel:" + channel.getChannel());
		System.out.println("========================================");
		
		try {
			// Builds a plain TCP URI from host and port, uses a generated client id for each
			// instance, and keeps in-flight messages in memory.
			mConnection = new MqttAsyncClient(String.format("tcp://%s:%d",config.getHost(),config.getPort()), MqttAsyncClient.generateClientId(), new MemoryPersistence());
			// Registering this object routes connectionLost() and messageArrived() to the methods
			// at the end of the class.
			mConnection.setCallback(this);
			// With manual acks off, the client acknowledges incoming messages itself, so no ack
			// call is needed here.
			mConnection.setManualAcks(false);
		} catch (MqttException e) {
			e.printStackTrace();
		}
		
		connect();
	}
	
	private void connect() {
		try {
			MqttConnectOptions options = new MqttConnectOptions();
			// With a clean session the broker keeps no subscriptions between connects, which is
			// why each successful connect runs checkPresence() and subscribes again.
			options.setCleanSession(true);
			mConnection.connect(options, null, new IMqttActionListener() {

				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					checkPresence();
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable e) {
					System.out.println("========================================");
					System.out.println(e.getMessage());
					System.out.println("========================================");
					reconnect();
				}
				
			});
		} catch (MqttException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Used after connect, subscribe and connection failures: a live connection only redoes the
	 * presence exchange, and a dead one connects again with no delay.
	 */
	private void reconnect() {
		if (mConnection.isConnected()) {
			checkPresence();
		} else {
			connect();
		}
	}
	
	private void checkPresence() {
		try {
			// Subscribes at QoS 1. The request below is sent only from this success callback, so
			// the subscription exists before any reply can arrive.
			mConnection.subscribe("emitter/presence/", 1, null, new IMqttActionListener() {

				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					System.out.println("========================================");
					System.out.println("= Emitter Succesfully subscribed presence");
					System.out.println("========================================");
					JSONObject jsonObject = new JSONObject();
					try {
						// Asks for the current subscriber status of the channel (name without
						// trailing slashes) and for later change events.
						jsonObject.put("key", getChannel().getKeygen());
						jsonObject.put(PRESENCE_KEY_CHANNEL, StringUtils.stripEnd(getChannel().getChannel(), "/"));
						jsonObject.put("status", true);
						jsonObject.put("changes", true);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					try {
						mConnection.publish("emitter/presence/", jsonObject.toString().getBytes(), 1, false, null, new IMqttActionListener() {

							@Override
							public void onSuccess(IMqttToken asyncActionToken) {
								System.out.println("========================================");
								System.out.println("=presence success publish");
								System.out.println("========================================");
							}

							@Override
							public void onFailure(IMqttToken asyncActionToken,
									Throwable e) {
								System.out.println("========================================");
								System.out.println(e.getMessage());
								System.out.println("========================================");
								// A failed request repeats the whole step, the subscribe included.
								checkPresence();
							}
						});
					} catch (MqttException e1) {
						e1.printStackTrace();
					}
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable e) {
					System.out.println("========================================");
					System.out.println(e.getMessage());
					System.out.println("========================================");
					reconnect();
				}	
				
			});
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
	
	private void processPresence(String topic, final MqttMessage value) {
		presenceUpdate(value);
	}
	
	private void presenceUpdate(final MqttMessage value) {
		execute(new Runnable() {
			
			@Override
			public void run() {
				JSONObject presence = null;
				try {
					presence = new JSONObject(new String(value.getPayload()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Replies naming another channel are ignored, compared case-insensitively after
				// stripping trailing slashes. A payload with no channel key is applied as it is.
				if (presence.has(PRESENCE_KEY_CHANNEL)) {
					if (!(presence.optString(PRESENCE_KEY_CHANNEL).equalsIgnoreCase(StringUtils.stripEnd(getChannel().getChannel(), "/")))) {
						return;
					}
				}
				
				if (presence.has(PRESENCE_KEY_EVENT)) {
					String event = presence.optString(PRESENCE_KEY_EVENT);
					// A status event resets the count to the length of the who array, or to 0 if
					// the array is absent; subscribe and unsubscribe add or remove one. For
					// example, a who of two names followed by a subscribe gives 3.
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
	public void publish(JSONObject messageBody, final ChannelCallback callback) {
		// With no known subscribers nothing is sent, and the callback receives error(null).
		if (mPresentConnections <= 0) {
			if (callback != null) {
				callback.error(null);
			}
			return;
		}
		
		try {
			// Sends at QoS 0, not retained, on the key/channel topic that the subscriber in this
			// package listens to.
			mConnection.publish(getChannel().getKeygen() + "/" + getChannel().getChannel(), messageBody.toString().getBytes(), 0, false, null, new IMqttActionListener() {
	
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					if (callback != null) {
						callback.success();
					}
				}
	
				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable e) {
					if (!mConnection.isConnected()) {
						connect();
					}
					if (callback != null) {
						callback.error(e.getMessage());
					}
				}
			});
		} catch (MqttException e) {
			// A synchronous MqttException is handled like an asynchronous failure: reconnect if
			// the link is down, then report the message.
			e.printStackTrace();
			if (!mConnection.isConnected()) {
				connect();
			}
			if (callback != null) {
				callback.error(e.getMessage());
			}
		}
	}
	
	/**
	 * Work offered after the executor is shut down or terminated is dropped without error.
	 */
	private void execute(Runnable runnable) {
		if (mExecutorService == null || mExecutorService.isShutdown() || mExecutorService.isTerminated()) {
			return;
		}
		
		mExecutorService.submit(runnable);
	}

	@Override
	public void connectionLost(Throwable cause) {
		// A lost connection is retried immediately; reconnect() finds it disconnected and calls
		// connect().
		reconnect();
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		// Only presence-topic messages are handled; the only subscribe call in this class is for
		// that topic.
		if ("emitter/presence/".equalsIgnoreCase(topic)) {
			processPresence(topic, message);
		}
	}

}
